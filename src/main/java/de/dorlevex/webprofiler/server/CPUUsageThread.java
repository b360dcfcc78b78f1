package de.dorlevex.webprofiler.server;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Daemon thread. Once a second it stores the summed CPU time of all threads divided by wall time,
 * clamped to 0..1.
 */
public class CPUUsageThread extends Thread
{
  private double cpuLoad;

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
      long cpuStart = getCPUTime();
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
      long cpuEnd = getCPUTime();
      // Not divided by processor count: two threads busy 0.75 s each in 1 s give 1.5, stored as 1.
      double load = (cpuEnd - cpuStart) / (double) (end - start);
      cpuLoad = Math.min(1, Math.max(0, load));
    }
    super.run();
  }

  private long getCPUTime()
  {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    long ids[] = bean.getAllThreadIds();
    long cpu = 0;
    for (long id : ids)
    {
      cpu += bean.getThreadCpuTime(id);
    }
    return cpu;
  }

  public double getCpuLoad()
  {
    return cpuLoad;
  }

}
