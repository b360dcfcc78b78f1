/*
 * Base for callbacks of Void calls. Subclasses implement a no-argument onSuccess, and failures are
 * ignored unless onFailure is overridden.
 */
package de.dorlevex.relayrpc.client.callback;

import com.google.gwt.user.client.rpc.AsyncCallback;

public abstract class VoidCallback implements AsyncCallback<Void> {

  @Override
  public void onFailure(Throwable e) {
    // Default is always empty
  }

  @Override
  public final void onSuccess(Void result) {
    onSuccess();
  }
  
  public abstract void onSuccess();

}
