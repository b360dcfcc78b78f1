/*
 * Default async callback that ignores successful results and passes any failure to Notifyer.show.
 */
package de.dorlevex.relayrpc.client.callback;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.relayrpc.client.notifier.Notifyer;

public class AsyncCallbackAdapter<T> implements AsyncCallback<T> {

  @Override
  public void onFailure(Throwable caught) {
    Notifyer.show(caught);
  }

  @Override
  public void onSuccess(T result) {
    // Nothing
  }

}
