/*
 * Samples the stacks of runnable threads every few milliseconds and tallies each hot spot and the
 * call chains that led to it. A hot spot is the innermost frame whose class.method starts with
 * none of the filter prefixes. The frames below it form a caller chain kept in sources, keyed by
 * the hot spot and each caller joined by "/". The run loop writes these maps under the object's
 * monitor, and getHotSpots, also synchronized, reads them between samples to build sorted CPUInfo
 * trees.
 */
package de.dorlevex.webprofiler.server;

import de.dorlevex.webprofiler.shared.CPUInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CPUProfiler extends Thread
{
  /**
   * Per hot spot tallies: total counts samples where the method was the innermost unfiltered
   * frame, and direct counts the subset where no filtered frame sat above it.
   */
  private static class Counter
  {
    int total;
    int direct;
  }

  /**
   * Pause between samples in milliseconds, passed to wait.
   */
  private long delay = 5;

  private String[] filters;

  /**
   * Samples that produced a hot spot; it divides into the direct and total fractions and is at
   * least 1 whenever hotSpots is non-empty.
   */
  private int count;

  private Map<String, Counter> hotSpots = new HashMap<String, Counter>();

  /**
   * Keyed by a hot spot followed by zero or more callers joined by "/"; each value counts how
   * often each next caller appeared below that chain.
   */
  private Map<String, Map<String, Integer>> sources = new HashMap<String, Map<String, Integer>>();

  public CPUProfiler()
  {
    super("CPU Profiler");
    filters = new String[]{"de.dorlevex.webprofiler.",
                           "java.",
                           "javax.",
                           "sun.",
                           "com.sun.",
                           "org.apache.",
                           "org.hsql",
                           "com.google.gwt."};
  }

  @Override
  public void run()
  {
    while (!isInterrupted())
    {
      final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      ThreadInfo[] threads = bean.dumpAllThreads(false, false);

      synchronized (this)
      {
        for (ThreadInfo t : threads)
        {
          // Only runnable threads executing Java code count as samples.
          if (!t.getThreadState().equals(Thread.State.RUNNABLE) ||
              t.isInNative() ||
              t.isSuspended())
          {
            continue;
          }
          StackTraceElement[]  stack = t.getStackTrace();
          boolean direct = true;
          // target holds the chain key built so far and stays null until the hot spot is found.
          String target = null;
          for (StackTraceElement e : stack)
          {
            String path = e.getClassName() + "." + e.getMethodName();
            if (target == null)
            {
              // Skip filtered frames until the first non-filtered one becomes the hot spot
              for (String filter : filters)
              {
                if (path.startsWith(filter))
                {
                  path = null;
                  direct = false;
                  break;
                }
              }
            }
            else
            if (e.getLineNumber() >= 0)
            {
              // Callers carry their line number, so call sites within one method are told apart,
              // while the hot spot is keyed by method only.
              path += ":" + e.getLineNumber();
            }
            if (path != null)
            {
              if (target == null)
              {
                Counter counter = hotSpots.get(path);
                if (counter == null)
                {
                  counter = new Counter();
                  hotSpots.put(path, counter);
                }
                counter.total++;
                if (direct)
                {
                  counter.direct++;
                }
                count++;
                target = path;
              }
              else
              {
                // Source
                Map<String, Integer> paths = sources.get(target);
                if (paths == null)
                {
                  paths = new HashMap<String, Integer>();
                  sources.put(target, paths);
                }
                Integer c = paths.get(path);
                if (c == null)
                {
                  c = 0;
                }
                c++;
                paths.put(path, c);
                target += "/" + path;
              }
            }
          }
        }
        try
        {
          // wait releases the monitor for the pause so getHotSpots can run; an interrupt ends the
          // loop.
          wait(delay);
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
    }
  }

  /**
   * Returns hot spots ordered by total samples descending, then by path. Paths listed in `paths`
   * get their callers filled in recursively. A limit of 0 or less still yields one entry, because
   * at least one entry is always kept.
   */
  public synchronized CPUInfo[] getHotSpots(String[] paths, int limit)
  {
    Set<String> pathSet = new HashSet<String>();
    // paths is iterated directly, so it must not be null; an empty array expands nothing.
    for (String path : paths)
    {
      pathSet.add(path);
    }

    // Ties are broken by path so distinct hot spots with equal counts are not merged by the set.
    TreeSet<CPUInfo> result = new TreeSet<CPUInfo>(new Comparator<CPUInfo>()
    {
      public int compare(CPUInfo o1, CPUInfo o2)
      {
        if (o1.totalEvents == o2.totalEvents)
        {
          return o1.path.compareTo(o2.path);
        }
        return o2.totalEvents - o1.totalEvents;
      }
    });
    int size = 0;
    for (String path : hotSpots.keySet())
    {
      Counter counter = hotSpots.get(path);
      CPUInfo info = new CPUInfo();
      info.path = path;
      info.directEvents = counter.direct;
      info.totalEvents = counter.total;
      info.direct = counter.direct / (double)count;
      info.total = counter.total / (double)count;
      info.hasChildren = sources.containsKey(path);
      result.add(info);
      if (pathSet.contains(path))
      {
        info.sources = getSources(path, pathSet);
      }
      // Once more than limit entries were added, each new entry is followed by dropping the
      // lowest; e.g. limit 2 with totals 5, 3, 9 leaves 9 and 5.
      if (++size > limit && size > 1)
      {
        result.pollLast();
      }
    }
    return result.toArray(new CPUInfo[0]);
  }

  private CPUInfo.Source[] getSources(String path, Set<String> openPaths)
  {
    // Null means no caller was recorded below this chain.
    Map<String, Integer> pathsMap = sources.get(path);
    if (pathsMap == null)
    {
      return null;
    }
    Set<CPUInfo.Source> paths = new TreeSet<CPUInfo.Source>(new Comparator<CPUInfo.Source>()
                                                                 {
                                                                   public int compare(CPUInfo.Source o1, CPUInfo.Source o2)
                                                                   {
                                                                     if (o1.count == o2.count)
                                                                     {
                                                                       return o1.path.compareTo(o2.path);
                                                                     }
                                                                     return o2.count - o1.count;
                                                                   }
                                                                 });
    for (String source : pathsMap.keySet())
    {
      // Built the same way as the chain keys in run, so it finds the next level in sources.
      String fullPath = path + "/" + source;
      CPUInfo.Source s = new CPUInfo.Source();
      s.fullPath = fullPath;
      s.path = source;
      s.count = pathsMap.get(source);
      s.hasChildren = sources.containsKey(fullPath);
      paths.add(s);
      // Recursion follows only chains listed in openPaths, which bounds the depth of the returned
      // tree.
      if (openPaths.contains(fullPath))
      {
        s.sources = getSources(fullPath, openPaths);
      }
    }

    return paths.toArray(new CPUInfo.Source[0]);
  }
}
