/*
 * Carries CPU profiler results from the server to the GWT client as a tree of totals and event
 * counts per path.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class CPUInfo implements Serializable, IsSerializable
{
   public static class Source implements Serializable, IsSerializable
   {
      public int count;
      public double percent;
      public String fullPath;
      public String path;
      /**
       * Nested child nodes under this one, giving the recursive part of the tree.
       */
      public Source[] sources;
      public boolean hasChildren;
   }
   
   public Source[] sources;
   public String path;
   public double total, direct;
   public int totalEvents, directEvents;
   public boolean hasChildren;
}
