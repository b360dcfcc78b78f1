/*
 * Server operating system, processor count and Java VM details plus start and up time, sent by
 * getSystemInfo.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class SystemInfo implements Serializable, IsSerializable
{
   public String os;
   public String osArch;
   public String osVersion;
   public int processors;
   public String vmName;
   public String vmVendor;
   public String vmVersion;
   public long startTime;
   public long upTime;
}
