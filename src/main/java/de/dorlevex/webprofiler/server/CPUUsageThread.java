/*
 * Estimates JVM CPU load by summing per-thread CPU time over windows of about one second and
 * dividing by the elapsed wall time, published through a volatile field for other threads to read.
 */
package de.dorlevex.webprofiler.server;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

public class CPUUsageThread extends Thread
{
  private volatile double cpuLoad;

  public CPUUsageThread()
  {
    super("CPU Usage Profiler");
    setDaemon(true);
  }

  @Override
  public void run()
  {
    while (!isInterrupted())
    {
      long start = System.nanoTime();
      Map<Long, Long> cpuStart = getCPUTimes();
      synchronized(this)
      {
        try
        {
          sleep(1000);
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
      long end = System.nanoTime();
      Map<Long, Long> cpuEnd = getCPUTimes();
      long cpuDelta = 0;
      for (Map.Entry<Long, Long> e : cpuEnd.entrySet())
      {
        Long s = cpuStart.get(e.getKey());
        // Threads started during the window count from zero; threads that ended are absent from
        // the end map and drop out.
        cpuDelta += e.getValue() - (s == null ? 0 : s);
      }
      // With several cores the sum can exceed the wall time, e.g. 1,400 ms of CPU in 1,000 ms
      // gives 1.4, which is clamped to 1.
      double load = cpuDelta / (double) (end - start);
      cpuLoad = Math.min(1, Math.max(0, load));
    }
    super.run();
  }

  private Map<Long, Long> getCPUTimes()
  {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    Map<Long, Long> times = new HashMap<Long, Long>();
    for (long id : bean.getAllThreadIds())
    {
      long t = bean.getThreadCpuTime(id);
      if (t >= 0)
      {
        times.put(id, t);
      }
    }
    return times;
  }

  public double getCpuLoad()
  {
    return cpuLoad;
  }

}
