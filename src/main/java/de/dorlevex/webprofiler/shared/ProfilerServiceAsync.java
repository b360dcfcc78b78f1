/*
 * Client-side asynchronous form of ProfilerService: each call returns at once and later hands its
 * result, or a failure, to an AsyncCallback, with Void standing in for calls that return nothing.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProfilerServiceAsync
{
   /**
    * GWT.create builds the RPC proxy once, so client code can share this single instance.
    */
   public static final ProfilerServiceAsync instance = GWT.create(ProfilerService.class);

   void startThreadProfiler(AsyncCallback<Void> callback);
   void stopThreadProfiler(AsyncCallback<Void> callback);
   void getThreadInfos(AsyncCallback<ThreadInfos> callback);
   void getMemoryInfo(AsyncCallback<MeasuresInfo> callback);
   void runGC(AsyncCallback<Void> callback);
   void startCPUProfiler(AsyncCallback<Void> callback);
   void stopCPUProfiler(AsyncCallback<Void> callback);
   /**
    * The parameter names differ from ProfilerService, but the order must match it, with the
    * callback last as GWT requires.
    */
   void getCPUInfo(String[] selectedRows, int levels, AsyncCallback<CPUInfo[]> asyncCallback);
   void runFinalizer(AsyncCallback<Void> callback);
   void getSystemInfo(AsyncCallback<SystemInfo> callback);
   void cleanUp(AsyncCallback<Void> callback);
}
