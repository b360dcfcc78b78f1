/*
 * Describes one thread state with its lock names, start time, duration and CPU usage.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class StateInfo implements Serializable, IsSerializable
{
   public int state;
   public String lockName, lockOwnerName;
   public long start;
   public long duration; 
   public double cpuUsage;
}
