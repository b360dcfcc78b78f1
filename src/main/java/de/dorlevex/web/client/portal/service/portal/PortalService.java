/*
 * Declares the session and logging calls that the GWT client makes at the "PortalService" path:
 * server info, session start, keep-alive and end, password change, client log forwarding, and log
 * polling. Each method declares GWTException.
 */
package de.dorlevex.web.client.portal.service.portal;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.ws.data.LogEntry;

import java.util.logging.LogRecord;

@RemoteServiceRelativePath("PortalService")
public interface PortalService extends RemoteService {
	GWTServerInfo getServerInfo() throws GWTException;
	GWTServerInfo startSession(String userName, String password, boolean relogin, boolean autoLogin) throws GWTException;
	void log(LogRecord record) throws GWTException;
	void endSession(boolean logout, int sessionVersion) throws GWTException;
	void keepAlive() throws GWTException;
	void changePassword(String oldPW, String newPW) throws GWTException;
	/**
	 * Returns the long id that removeLogListener and getNextLogEntries take, so a listener is
	 * created before it is polled or removed.
	 */
	long createLogListener(int logLevel, boolean includeOlder) throws GWTException;
	void removeLogListener(long logListenerId) throws GWTException;
	LogEntry[] getNextLogEntries(long logListenerId) throws GWTException;
}
