/*
 * Snapshot of memory, heap and non-heap use, thread count, free disk space and CPU usage, sent to
 * the client by getMemoryInfo.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class MeasuresInfo implements Serializable, IsSerializable
{
   public long timestamp;
   public long total;
   public long free;
   public long max;
   public long maxHeap;
   public long usedHeap;
   public long maxNonHeap;
   public long usedNonHeap;
   public int threadCount;
   public long diskFree;
   public long diskAvailable;
   public double cpuUsage;
}
