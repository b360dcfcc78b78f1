/*
 * Synchronous GWT RPC interface for the profiler, bound to the relative path "profiler";
 * ProfilerServiceAsync mirrors it call for call.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("profiler")
public interface ProfilerService extends RemoteService
{
   /**
    * The thread and CPU profilers each have a start and a stop call.
    */
   void startThreadProfiler() throws GWTException;
   void stopThreadProfiler() throws GWTException;
   ThreadInfos getThreadInfos() throws GWTException;
   void startCPUProfiler() throws GWTException;
   void stopCPUProfiler() throws GWTException;
   /**
    * Returns CPUInfo trees for the given paths, with levels bounding how deep they go.
    */
   CPUInfo[] getCPUInfo(String[] paths, int levels) throws GWTException;
   MeasuresInfo getMemoryInfo() throws GWTException;
   void runGC() throws GWTException;
   void runFinalizer() throws GWTException;
   SystemInfo getSystemInfo() throws GWTException;
   void cleanUp();
}
