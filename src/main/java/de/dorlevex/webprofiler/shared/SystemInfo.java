package de.dorlevex.webprofiler.shared;

import java.io.Serializable;

/**
 * Carried by GWT RPC, so fields stay public and non-final.
 */
public class SystemInfo implements Serializable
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
