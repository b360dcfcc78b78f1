/*
 * Serves the profiler's remote calls: memory, system and CPU load readings taken from the JVM
 * management beans, plus per-session thread and CPU profilers. One CPUUsageThread runs for the
 * servlet's lifetime, started in init and interrupted in destroy, and supplies cpuUsage in
 * getMemoryInfo. Each start method interrupts and removes the session's previous profiler before
 * storing a new one under a session attribute, and the getters return null until one is started.
 * ThreadImageServlet reads the same thread profiler attribute to draw its timeline.
 */
package de.dorlevex.webprofiler.server;

import de.dorlevex.relayrpc.server.RelayServiceServlet;
import de.dorlevex.webprofiler.shared.CPUInfo;
import de.dorlevex.webprofiler.shared.GWTException;
import de.dorlevex.webprofiler.shared.MeasuresInfo;
import de.dorlevex.webprofiler.shared.ProfilerService;
import de.dorlevex.webprofiler.shared.SystemInfo;
import de.dorlevex.webprofiler.shared.ThreadInfos;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class ProfilerServiceImpl
        extends RelayServiceServlet
        implements ProfilerService
{
  private CPUUsageThread cpuUsageThread;

  @Override
  public void init() throws ServletException
  {
    super.init();
    cpuUsageThread = new CPUUsageThread();
    cpuUsageThread.start();
  }

  @Override
  public void destroy()
  {
    cpuUsageThread.interrupt();
  }

  public void startThreadProfiler()
  {
    // Interrupts and drops any profiler the session already holds before starting the new one.
    removeThreadProfiler();
    ThreadProfiler threadProfiler = new ThreadProfiler();
    threadProfiler.start();
    HttpSession session = getThreadLocalSession();
    session.setAttribute("onlineprofiler.threadProfiler", threadProfiler);
  }

  private ThreadProfiler getThreadProfiler()
  {
    HttpSession session = getThreadLocalSession();
    return ((ThreadProfiler) session.getAttribute("onlineprofiler.threadProfiler"));
  }

  public void stopThreadProfiler()
  {
    ThreadProfiler threadProfiler = getThreadProfiler();
    if (threadProfiler == null)
    {
      return;
    }
    // Only interrupts; the profiler stays in the session so its samples remain readable after
    // stopping.
    threadProfiler.interrupt();
  }

  private void removeThreadProfiler()
  {
    stopThreadProfiler();
    HttpSession session = getThreadLocalSession();
    session.removeAttribute("onlineprofiler.threadProfiler");
  }

  public ThreadInfos getThreadInfos() throws GWTException
  {
    ThreadProfiler threadProfiler = getThreadProfiler();
    if (threadProfiler == null)
    {
      // Null when this session never started a thread profiler or has cleaned it up.
      return null;
    }
    return threadProfiler.getThreadInfos();
  }

  public MeasuresInfo getMemoryInfo() throws GWTException
  {
    MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
    MeasuresInfo info = new MeasuresInfo();
    info.timestamp = System.currentTimeMillis();
    info.total = Runtime.getRuntime().totalMemory();
    info.max = Runtime.getRuntime().maxMemory();
    info.free = Runtime.getRuntime().freeMemory();
    // MemoryUsage.getMax returns -1 when no maximum is defined.
    info.maxHeap = bean.getHeapMemoryUsage().getMax();
    info.usedHeap = bean.getHeapMemoryUsage().getUsed();
    info.maxNonHeap = bean.getNonHeapMemoryUsage().getMax();
    info.usedNonHeap = bean.getNonHeapMemoryUsage().getUsed();
    info.threadCount = Thread.activeCount();
    info.cpuUsage = cpuUsageThread.getCpuLoad();
    for (File file : File.listRoots())
    {
      // diskAvailable receives the summed capacity of all file system roots, and diskFree their
      // summed free space.
      info.diskAvailable += file.getTotalSpace();
      info.diskFree += file.getFreeSpace();
    }
    return info;
  }

  public void runGC() throws GWTException
  {
    Runtime.getRuntime().gc();
  }

  public void runFinalizer() throws GWTException
  {
    Runtime.getRuntime().runFinalization();
  }

  public void startCPUProfiler() throws GWTException
  {
    removeCPUProfiler();
    CPUProfiler cpuProfiler = new CPUProfiler();
    cpuProfiler.start();
    HttpSession session = getThreadLocalSession();
    session.setAttribute("onlineprofiler.cpuProfiler", cpuProfiler);
  }

  private CPUProfiler getCpuProfiler()
  {
    HttpSession session = getThreadLocalSession();
    return ((CPUProfiler) session.getAttribute("onlineprofiler.cpuProfiler"));
  }

  public void stopCPUProfiler()
  {
    CPUProfiler cpuProfiler = getCpuProfiler();
    if (cpuProfiler == null)
    {
      return;
    }
    cpuProfiler.interrupt();
  }

  private void removeCPUProfiler()
  {
    stopCPUProfiler();
    HttpSession session = getThreadLocalSession();
    session.removeAttribute("onlineprofiler.cpuProfiler");
  }

  public CPUInfo[] getCPUInfo(String[] paths, int limit) throws GWTException
  {
    try
    {
      CPUProfiler cpuProfiler = getCpuProfiler();
      if (cpuProfiler == null)
      {
        return null;
      }
      return cpuProfiler.getHotSpots(paths, limit);
    }
    catch(Throwable e)
    {
      // Any failure is printed on the server and wrapped in GWTException for the client.
      e.printStackTrace();
      throw new GWTException(e);
    }
  }

  public SystemInfo getSystemInfo() throws GWTException
  {
    OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
    RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    SystemInfo result = new SystemInfo();
    result.os = bean.getName();
    result.osArch = bean.getArch();
    result.osVersion = bean.getVersion();
    result.processors = bean.getAvailableProcessors();
    result.vmName = runtimeBean.getVmName();
    result.vmVendor = runtimeBean.getVmVendor();
    result.vmVersion = runtimeBean.getVmVersion();
    result.startTime = runtimeBean.getStartTime();
    result.upTime = runtimeBean.getUptime();
    return result;
  }

  public void cleanUp()
  {
    // Stops and removes both session profilers; the shared CPU load thread keeps running.
    removeThreadProfiler();
    removeCPUProfiler();
  }
}
