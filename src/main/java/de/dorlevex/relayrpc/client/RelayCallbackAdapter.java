/*
 * Tracks GWT RPC calls whose results may come back on the response of a different HTTP request.
 * Each registered call is kept in static maps keyed by request id, and every adapter shares these
 * maps. A response names the call it answers in its relay-id header, carries progress headers for
 * any pending call, and can order all pending calls stopped. waitingCount counts HTTP requests
 * still in flight. When it reaches zero after a 200 response while calls remain registered, a
 * get-next request is sent to fetch more results.
 */
package de.dorlevex.relayrpc.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.impl.RequestCallbackAdapter;
import com.google.gwt.user.client.rpc.impl.RpcStatsContext;

import de.dorlevex.relayrpc.client.callback.RelayCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelayCallbackAdapter<T> implements RequestCallback {
  
  /**
   * Registered calls older than this many milliseconds (900000 = 15 minutes) are dropped by
   * cleanCallbacks.
   */
  private static final int MAX_REQUEST_AGE = 900000; // 15 min
  
  /**
   * Registration time per request id. cleanCallbacks scans only this map, so an id without a
   * timestamp is never aged out.
   */
  private static Map<Integer, Long> timestamps = new HashMap<Integer, Long>();
  
  /**
   * Method name per request id, used only in the log line written when a call is aged out.
   */
  private static Map<Integer, String> payloads = new HashMap<Integer, String>();
  
  /**
   * GWT adapters that decode and deliver each registered call's result. An entry is removed once
   * its result, error, stop or age-out has been handled.
   */
  private static Map<Integer, RequestCallback> requestCallbacks = new HashMap<Integer, RequestCallback>();
  
  /**
   * Holds only the registered calls whose callback is a RelayCallback, so only these get progress
   * and interrupt notices.
   */
  private static Map<Integer, RelayCallback<?>> relayCallbacks = new HashMap<Integer, RelayCallback<?>>();
  
  /**
   * HTTP requests sent but not yet answered, including internal get-next and kill requests.
   */
  private static int waitingCount;

  /**
   * Ids of requests dropped for age whose HTTP response or error is still to arrive. They have
   * already been subtracted from waitingCount.
   */
  private static Set<Integer> dropped = new HashSet<Integer>();

  private RelayServiceProxy proxy;
  
  private RpcStatsContext statsContext;

  /**
   * Null for internal requests, which is how onError tells them apart from ordinary calls.
   */
  private RequestCallbackAdapter<T> requestCallback;

  /**
   * Runs once per outgoing call, before it is sent. Every request is counted in waitingCount, but
   * only ordinary calls are registered, so internal requests never receive results and are never
   * aged out.
   */
  public RelayCallbackAdapter(RelayServiceProxy proxy, String methodName, RpcStatsContext statsContext,
      AsyncCallback<T> callback, RequestCallbackAdapter.ResponseReader responseReader) {
    this.proxy = proxy;
    this.statsContext = statsContext;

    int id = statsContext.getRequestId();
    if (methodName.equals(Constants.GET_NEXT_PAYLOAD) || methodName.equals(Constants.KILL_PAYLOAD)) {
      // Internal requests are not registered
    } else {
      // Register the callback
      requestCallback = 
          new RequestCallbackAdapter<T>(proxy, methodName, statsContext, callback, responseReader);
      requestCallbacks.put(id, requestCallback);
      
      timestamps.put(id, System.currentTimeMillis());
      payloads.put(id, methodName);
      
      // onInit gives the callback the proxy and the id before any response can arrive, so it can
      // attach progress display or send a kill request by that id.
      if (callback instanceof RelayCallback) {
        RelayCallback<T> relayCallback = (RelayCallback<T>) callback;
        relayCallback.onInit(proxy, id);
        relayCallbacks.put(id, relayCallback);
      }
    }
    
    waitingCount++;
  }
  
  public int getRequestId() {
    return statsContext.getRequestId();
  }
  
  /**
   * Only this adapter's own registered call is failed. Calls whose results were expected through
   * other requests stay registered.
   */
  public void onError(Request request, Throwable exception) {    
    // Check and delete outaged requests
    cleanCallbacks();
    
    // dropped.remove returns true when age-out already subtracted this request. Example: id 7 ages
    // out, waitingCount goes from 3 to 2 and 7 is added to dropped; when 7 then answers, the count
    // stays 2 instead of falling to 1.
    if (!dropped.remove(statsContext.getRequestId())) {
      waitingCount--;
    }
    
    if (requestCallback != null) {
      // This one is finished as well
      int id = statsContext.getRequestId();
      requestCallbacks.remove(id);
      relayCallbacks.remove(id);
      timestamps.remove(id);
      payloads.remove(id);
      
      requestCallback.onError(request, exception);
      
      GWT.log("RPC: Error received for callback " + id);
    }
  }

  public void onResponseReceived(final Request request, Response response) {
    // Check and delete outaged requests
    cleanCallbacks();
    
    if (!dropped.remove(statsContext.getRequestId())) {
      waitingCount--;
    }
    
    // Check for progress notifications
    for (int pos = 1; pos <= Integer.MAX_VALUE; pos++) {
      String info = response.getHeader("relay-progress-" + pos);
      if (info == null || info.length() == 0) {
        break;
      }
      
      int index = info.indexOf('=');
      int id = Integer.parseInt(info.substring(0, index));
      
      RelayCallback<?> relayCallback = relayCallbacks.get(id);
      if (relayCallback == null) {
        GWT.log("RPC: Progress received for unknown callback " + id);
        continue;
      }
      
      double progress = Double.parseDouble(info.substring(index + 1));
      // Exceptions from onProgress are swallowed so that one callback cannot stop the remaining
      // headers or the result handling.
      try {
        relayCallback.onProgress(progress);
      }
      catch (Exception e) {
        // Nothing
      }
    }
    
    // The relay-id header names the call whose result this body carries, which need not be the
    // call this adapter was created for.
    String id = response.getHeader("relay-id");
    if (id != null && id.length() != 0) {
      int iid = Integer.parseInt(id);
      // The call is unregistered whether it completed or was killed.
      RelayCallback<?> relayCallback = relayCallbacks.remove(iid);
      final RequestCallback requestCallback = requestCallbacks.remove(iid);
      timestamps.remove(iid);
      payloads.remove(iid);
      
      String killed = response.getHeader("killed");
      // killed=1 means the server stopped the call. Only onInterrupt is invoked, and the async
      // callback receives no result.
      if ("1".equals(killed)) {
        if (relayCallback != null) {
          relayCallback.onInterrupt();
        }
      }
      else {
        if (requestCallback != null) {
          // Delivery is deferred, so the stop and load-more checks below finish first. The GWT
          // adapter for that call then decodes the body.
          Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {  
            public void execute() { 
              requestCallback.onResponseReceived(request, response);
            }
          });
        }
        else {
          GWT.log("RPC: Result received for unknown callback " + id);
        }
      }
    }
    
    // Check for interruptions
    String stop = response.getHeader("relay-stop");
    // relay-stop=1 interrupts every pending RelayCallback and forgets all registered calls.
    // waitingCount is reset to zero even though requests may still be in flight.
    if ("1".equals(stop)) {
      for (RelayCallback<?> callback : relayCallbacks.values()) { 
        try {
          callback.onInterrupt();
        }
        catch (Throwable e) {
          GWT.log("RPC: Error on callback interrupt", e);
        }
      }
      relayCallbacks.clear();
      timestamps.clear();
      payloads.clear();
      requestCallbacks.clear();
      waitingCount = 0;
    }
    else if (response.getStatusCode() == Response.SC_OK && !requestCallbacks.isEmpty()) {
      // Load more
      if (waitingCount == 0) {
        proxy.invokeGetNextResults();
      }
    }

  }
  
  /**
   * Ids are collected first and removed afterwards, because removing from timestamps while
   * iterating its key set would fail. Each dropped call is subtracted from waitingCount and noted
   * in dropped. Its RelayCallback gets onInterrupt, but its async callback receives neither a
   * result nor a failure.
   */
  private void cleanCallbacks() {
    List<Integer> toRemove = null;
    long minTimestamp = System.currentTimeMillis() - MAX_REQUEST_AGE;
    for (int id : timestamps.keySet()) {
      if (timestamps.get(id) < minTimestamp) {
        if (toRemove == null) {
          toRemove = new ArrayList<Integer>();
        }
        toRemove.add(id);
      }
    }
    if (toRemove != null) {
      for (int id : toRemove) {
        RelayCallback<?> relayCallback = relayCallbacks.remove(id);
        requestCallbacks.remove(id);
        timestamps.remove(id);
        String payload = payloads.remove(id);
        waitingCount--;
        dropped.add(id);
        GWT.log("RPC: Removing outaged callback " + id + " (payload = " + payload + ", waiting = " + waitingCount + ")");
        if (relayCallback != null) {
          try {
            relayCallback.onInterrupt();
          }
          catch (Throwable e) {
            GWT.log("RPC: Error on callback interrupt", e);
          }
        }
      }
    }
  }
  
}
