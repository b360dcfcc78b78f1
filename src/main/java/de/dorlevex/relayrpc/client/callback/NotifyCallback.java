/*
 * Void callback that shows an optional success or error message through Notifyer, then forwards
 * the outcome to an optional wrapped callback.
 */
package de.dorlevex.relayrpc.client.callback;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.relayrpc.client.notifier.Notifyer;

public class NotifyCallback extends VoidCallback {
  
  private String successMessage;
  
  private String errorMessage;
  
  private AsyncCallback<Void> callback;
  
  public NotifyCallback(String messages) {
    this(messages, (AsyncCallback<Void>) null);
  }
  
  /**
   * Splits messages at the delimiter. "Done\,\Oops" gives success "Done" and error "Oops"; without
   * the delimiter there is no error message.
   */
  public NotifyCallback(String messages, AsyncCallback<Void> callback) {
    this(BasicRelayCallback.firstPart(messages), 
         BasicRelayCallback.lastPart(messages), callback);
  }
  
  public NotifyCallback(String successMessage, String errorMessage) {
    this(successMessage, errorMessage, null);
  }

  public NotifyCallback(String successMessage, String errorMessage, AsyncCallback<Void> callback) {
    this.successMessage = successMessage;
    this.errorMessage = errorMessage;
    this.callback = callback;    
  }

  @Override
  public void onFailure(Throwable caught) {
    // A null message only skips the notification; the wrapped callback is still told.
    if (errorMessage != null) {
      Notifyer.show(errorMessage, caught);
    }
    if (callback != null) {
      callback.onFailure(caught);
    }
  }

  @Override
  public void onSuccess() {
    if (successMessage != null) {
      Notifyer.show(successMessage);
    }
    if (callback != null) {
      // The wrapped callback receives null as its Void result.
      callback.onSuccess(null);
    }
  }

}
