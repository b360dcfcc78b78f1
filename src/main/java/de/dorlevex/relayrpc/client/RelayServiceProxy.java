/*
 * GWT RPC proxy that wraps each call's callback in a RelayCallbackAdapter. It stamps every
 * outgoing HTTP request with its request id in a relay-id header, so responses can be matched to
 * calls across requests. It also sends the internal get-next and kill requests.
 */
package de.dorlevex.relayrpc.client;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.impl.RemoteServiceProxy;
import com.google.gwt.user.client.rpc.impl.RequestCallbackAdapter;
import com.google.gwt.user.client.rpc.impl.RpcStatsContext;
import com.google.gwt.user.client.rpc.impl.Serializer;

import de.dorlevex.relayrpc.client.callback.DummyCallback;

public class RelayServiceProxy extends RemoteServiceProxy {
  
    /**
     * One shared callback that ignores the outcome of every internal request.
     */
    private static DummyCallback voidCallback = new DummyCallback();
    
    protected RelayServiceProxy(String moduleBaseURL, String remoteServiceRelativePath, 
        String serializationPolicyName, Serializer serializer) { 
        
        super(moduleBaseURL, remoteServiceRelativePath, serializationPolicyName, serializer);
        
        setRpcRequestBuilder(new RpcRequestBuilder() {
          @Override
          protected void doSetCallback(RequestBuilder rb, RequestCallback callback) {
            // The cast relies on every callback coming from doCreateRequestCallback below.
            RelayCallbackAdapter<?> adapter = (RelayCallbackAdapter<?>) callback;
            rb.setHeader("relay-id", Integer.toString(adapter.getRequestId()));
            super.doSetCallback(rb, callback);
          }
        });
    }   
    
    @Override
    protected <T> RequestCallback doCreateRequestCallback(RequestCallbackAdapter.ResponseReader responseReader, 
        String methodName, RpcStatsContext statsContext, AsyncCallback<T> callback) {
        return new RelayCallbackAdapter<T>(this, methodName, statsContext, callback, responseReader);
    }
    
    /**
     * Its adapter is counted as waiting but not registered. Its response only delivers results,
     * progress and stop headers for other calls.
     */
    public void invokeGetNextResults() {
      doInvoke(RequestCallbackAdapter.ResponseReader.VOID, Constants.GET_NEXT_PAYLOAD, new RpcStatsContext(), Constants.GET_NEXT_PAYLOAD, voidCallback);
    }
    
    public void invokeKill(int requestId) {
      // The payload is the kill marker followed by the id, so id 12 gives "_KILL_12". The method
      // name stays the plain marker, so the adapter skips registration.
      doInvoke(RequestCallbackAdapter.ResponseReader.VOID, Constants.KILL_PAYLOAD, new RpcStatsContext(), Constants.KILL_PAYLOAD + requestId, voidCallback);
    }
}
