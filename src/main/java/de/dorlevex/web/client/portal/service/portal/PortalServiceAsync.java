/*
 * Asynchronous twin of PortalService used by client code. Each method adds an AsyncCallback and
 * returns at once, and the result or a GWTException reaches that callback later.
 */
package de.dorlevex.web.client.portal.service.portal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.ws.data.LogEntry;

import java.util.logging.LogRecord;

public interface PortalServiceAsync {
	PortalServiceAsync instance = (PortalServiceAsync) GWT
			.create(PortalService.class);
	void getServerInfo(AsyncCallback<GWTServerInfo> async);
	void startSession(String userName, String password, boolean relogin, boolean autoLogin,
			AsyncCallback<GWTServerInfo> async);
	void log(LogRecord record, AsyncCallback<Void> async);
	/**
	 * GWT matches parameters by position and type, not by name, so the value passed here as remote
	 * arrives as the logout argument of PortalService.endSession.
	 */
	void endSession(boolean remote, int sessionVersion, AsyncCallback<Void> async);
	void keepAlive(AsyncCallback<Void> async);
	void changePassword(final String oldPW, final String newPW, AsyncCallback<Void> async);
	/**
	 * The long id comes back boxed, hence AsyncCallback<Long>; callbacks typed Void receive null
	 * on success.
	 */
	void createLogListener(final int logLevel, final boolean includeOlder, AsyncCallback<Long> async);
	void removeLogListener(final long logListenerId, AsyncCallback<Void> async);
	void getNextLogEntries(final long logListenerId, AsyncCallback<LogEntry[]> async);
}
