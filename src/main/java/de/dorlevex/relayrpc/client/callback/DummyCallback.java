/*
 * Void callback that ignores both success and failure.
 */
package de.dorlevex.relayrpc.client.callback;

public class DummyCallback extends VoidCallback {

  @Override
  public void onSuccess() {
    // Nothing
  }

}
