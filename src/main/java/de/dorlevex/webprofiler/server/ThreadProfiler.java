/*
 * Records a timeline of every JVM thread at intervals of about one second. Each pass appends a
 * StateInfo per thread with its state code, lock details and CPU share, and sets the previous
 * entry's duration. The constructor records baseline thread CPU times and wall time so the first
 * pass can compute usage. The run loop appends samples while request threads call getThreadInfos
 * and getStates, which is why the state lists are synchronized and getStates copies them.
 */
package de.dorlevex.webprofiler.server;

import de.dorlevex.webprofiler.shared.StateInfo;
import de.dorlevex.webprofiler.shared.ThreadInfo;
import de.dorlevex.webprofiler.shared.ThreadInfos;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadProfiler extends Thread
{
  /**
   * Shared result object returned by getThreadInfos; start is the profiling start in milliseconds,
   * and width is refreshed on each call.
   */
  private ThreadInfos infos = new ThreadInfos();

  /**
   * Sorted by thread id, so rows keep a stable order between samples.
   */
  private Map<Long, ThreadInfo> infoMap;

  private Map<Long, List<StateInfo>> states;

  /**
   * Last seen CPU time per thread id, the baseline for the next usage figure.
   */
  private Map<Long, Long> cpuNanos;

  private long lastSystemNano;

  public ThreadProfiler()
  {
    super("Thread Profiler");
    infos.start = System.currentTimeMillis();
    infoMap = new TreeMap<Long, ThreadInfo>();
    cpuNanos = new HashMap<Long, Long>();
    states = new ConcurrentHashMap<Long, List<StateInfo>>();

    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    for (long id : bean.getAllThreadIds())
    {
      cpuNanos.put(id, bean.getThreadCpuTime(id));
    }
    lastSystemNano = System.nanoTime();
  }

  @Override
  public void run()
  {
    while (!isInterrupted())
    {
      ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      java.lang.management.ThreadInfo[] threads = bean.dumpAllThreads(false, false);
      long currentSystemNanos = System.nanoTime();
      long systemNanos = currentSystemNanos - lastSystemNano;
      long now = System.currentTimeMillis();
      for (java.lang.management.ThreadInfo t : threads)
      {
        ThreadInfo info = infoMap.get(t.getThreadId());
        if (info == null)
        {
          info = new ThreadInfo();
          info.id = t.getThreadId();
          infoMap.put(info.id, info);
        }
        info.name = t.getThreadName();
        int state = getState(t.getThreadState());
        List<StateInfo> states = this.states.get(t.getThreadId());
        if (states == null)
        {
          states = Collections.synchronizedList(new ArrayList<StateInfo>());
          this.states.put(t.getThreadId(), states);
        }
        if (!states.isEmpty())
        {
          StateInfo lastState = states.get(states.size() - 1);
          // An entry's duration is known only when the next sample arrives, so the newest entry
          // stays open.
          lastState.duration = now - lastState.start;
        }
        StateInfo lastState = new StateInfo();
        states.add(lastState);
        lastState.start = now;
        lastState.state = state;
        lastState.lockName = t.getLockName();
        lastState.lockOwnerName = t.getLockOwnerName();
        long currentCpuNanos = bean.getThreadCpuTime(t.getThreadId());
        Long lastNanos = cpuNanos.get(t.getThreadId());
        if (lastNanos != null)
        {
          // CPU time over wall time since the last pass; e.g. 250 ms of CPU in a 1,000 ms pass
          // gives 0.25. A thread without a baseline keeps the default.
          lastState.cpuUsage = (currentCpuNanos - lastNanos) / (double)systemNanos;
        }
        cpuNanos.put(t.getThreadId(), currentCpuNanos);
      }
      // Republished after each pass so readers see threads that appeared during it.
      infos.infos = infoMap.values().toArray(new ThreadInfo[0]);
      lastSystemNano = currentSystemNanos;
      synchronized(this)
      {
        try
        {
          wait(1000);
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
    }
  }

  private int getState(Thread.State state)
  {
    if (state.equals(Thread.State.NEW)) return ThreadInfo.STATE_NEW;
    if (state.equals(Thread.State.RUNNABLE)) return ThreadInfo.STATE_RUNNING;
    if (state.equals(Thread.State.WAITING)) return ThreadInfo.STATE_WAITING;
    if (state.equals(Thread.State.TIMED_WAITING)) return ThreadInfo.STATE_TIMED_WAITING;
    if (state.equals(Thread.State.BLOCKED)) return ThreadInfo.STATE_BLOCKED;
    if (state.equals(Thread.State.TERMINATED)) return ThreadInfo.STATE_TERMINATED;
    return -1;
  }

  public ThreadInfos getThreadInfos()
  {
    long now = System.currentTimeMillis();
    // Elapsed time in 500 ms pixels, the scale ThreadImageServlet draws at; e.g. 60 s gives 120.
    infos.width = (now - infos.start) / 500;
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    for (ThreadInfo info : infos.infos)
    {
      java.lang.management.ThreadInfo currentInfo = bean.getThreadInfo(info.id);
      // A thread that has ended keeps its last sampled state.
      if (currentInfo == null)
      {
        continue;
      }
      info.state = getState(currentInfo.getThreadState());
    }
    return infos;
  }

  public ThreadInfo getThreadInfo(long id)
  {
    return infoMap.get(id);
  }

  public List<StateInfo> getStates(long id)
  {
    // Null for ids never sampled. A copy, as the profiler thread goes on adding to the list.
    List<StateInfo> result = states.get(id);
    if (result == null)
    {
      return null;
    }
    synchronized (result)
    {
      return new ArrayList<StateInfo>(result);
    }
  }
}
