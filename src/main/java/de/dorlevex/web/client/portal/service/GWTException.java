/*
 * Checked exception that the service methods declare, so GWT RPC can carry a server failure to the
 * client's onFailure callback.
 */
package de.dorlevex.web.client.portal.service;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class GWTException extends Exception implements IsSerializable {

	public GWTException() {
		super();
	}
	
	public GWTException(final Throwable t) {
		super(t);
	}

	public GWTException(final String msg) {
		super(msg);
	}
}
