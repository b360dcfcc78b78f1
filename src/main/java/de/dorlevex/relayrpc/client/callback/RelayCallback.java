package de.dorlevex.relayrpc.client.callback;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.relayrpc.client.RelayServiceProxy;

/**
 * Callback that also receives its request id on registration, along with progress updates and
 * interrupts.
 */
public interface RelayCallback<T> extends AsyncCallback<T> {

  void onInit(RelayServiceProxy proxy, int id);
  
  void onProgress(double progress);
  
  /**
   * Called when the backend processing of this request has been
   * interrupted.
   */
  void onInterrupt();

}
