/*
 * Relay callback that reports a call's life cycle to a ProgressController built from the message.
 * onInit attaches the task under the request id, progress updates go to the controller by that id,
 * and success or failure marks the task finished. Each event is also forwarded to an optional
 * wrapped callback, but relay events are forwarded only if that callback is itself a
 * RelayCallback.
 */
package de.dorlevex.relayrpc.client.callback;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.relayrpc.client.RelayServiceProxy;
import de.dorlevex.relayrpc.client.notifier.Notifyer;
import de.dorlevex.relayrpc.client.notifier.ProgressController;

public class ProgressCallback<T> extends BasicRelayCallback<T> {

  private String errorMessage;

  private AsyncCallback<T> callback;

  /**
   * Set in onInit. The controller calls key on it, so onInit must run before any other event, as
   * RelayCallbackAdapter's constructor ensures.
   */
  private int requestId;

  private ProgressController progressController;

  public ProgressCallback(String message, String errorMessage) {
    this(message, errorMessage, null);
  }

  public ProgressCallback(String messages, AsyncCallback<T> callback) {
    // Uses the same delimiter split as NotifyCallback: the first part is the progress message and
    // the last part the error message.
    this(BasicRelayCallback.firstPart(messages), BasicRelayCallback.lastPart(messages), callback);
  }

  public ProgressCallback(String message, String errorMessage, AsyncCallback<T> callback) {
    this.callback = callback;
    this.errorMessage = errorMessage;
    progressController = new ProgressController(message);
  }

  @Override
  public void onInit(RelayServiceProxy proxy, int id) {
    requestId = id;
    progressController.attachTask(proxy, id);
    if (callback != null && callback instanceof RelayCallback<?>) {
      RelayCallback<T> relayCallback = (RelayCallback<T>) callback;
      relayCallback.onInit(proxy, id);
    }
  }

  @Override
  public void onProgress(double progress) {
    progressController.taskProgressChanged(requestId, progress);
    if (callback != null && callback instanceof RelayCallback<?>) {
      RelayCallback<T> relayCallback = (RelayCallback<T>) callback;
      relayCallback.onProgress(progress);
    }
  }

  @Override
  public void onInterrupt() {
    // Only forwarded to the wrapped callback; the controller is not told here.
    if (callback != null && callback instanceof RelayCallback<?>) {
      RelayCallback<T> relayCallback = (RelayCallback<T>) callback;
      relayCallback.onInterrupt();
    }
  }

  @Override
  public void onFailure(Throwable caught) {
    // The task is finished before the error is shown and before the wrapped callback runs.
    progressController.taskFinished(requestId);
    if (errorMessage != null) {
      Notifyer.show(errorMessage, caught);
    }
    if (callback != null) {
      callback.onFailure(caught);
    }
  }

  @Override
  public void onSuccess(T result) {
    progressController.taskFinished(requestId);
    if (callback != null) {
      callback.onSuccess(result);
    }
  }

}
