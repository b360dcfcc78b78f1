/*
 * Base for the server-side RPC servlets, giving each worker thread its license, query, repository
 * and user service clients through ThreadLocals. prepareThread looks up the four clients from the
 * current request, and initThread installs such an array in whichever thread runs it;
 * destroyThread clears them again. Long-running calls are tracked by a process id of the form
 * "sessionId:relayId": startProcess registers the thread with one ProgressTransferThread shared by
 * every subclass, and endProcess or killProcess unregisters it, with killProcess also asking the
 * query service to stop the process. Errors are turned into GWTException by reduceError or logged
 * by showError.
 */
package de.dorlevex.web.server;

import de.dorlevex.relayrpc.server.RelayServiceServlet;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.server.service.LicenseServiceLocator;
import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.web.server.service.UserServiceLocator;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.ws.interfaces.UserService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public abstract class BasicServiceImpl extends RelayServiceServlet {

	/**
	 * Shared by every servlet instance, and only read or replaced while holding mutualExclude.
	 */
	private static ProgressTransferThread progressThread;

	private static Object mutualExclude = "LOCK";

	/**
	 * Set only by startProcess, so getProcessID returns null in a thread that has not started a
	 * process.
	 */
	private static ThreadLocal<String> threadProcessId = new ThreadLocal<String>();

	protected static ThreadLocal<LicenseService> licenseService = new ThreadLocal<LicenseService>();
	protected static ThreadLocal<QueryService> queryService = new ThreadLocal<QueryService>();
	protected static ThreadLocal<RepositoryService> repositoryService = new ThreadLocal<RepositoryService>();
	protected static ThreadLocal<UserService> userService = new ThreadLocal<UserService>();

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	public void destroy() {
		threadProcessId.remove();
		queryService.remove();
		repositoryService.remove();
		userService.remove();
		super.destroy();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}

	protected final QueryService getQueryService() throws ServletException {
		return queryService.get();
	}

	protected RepositoryService getRepositoryService() throws ServletException {
		return repositoryService.get();
	}

	protected UserService getUserService() throws ServletException {
		return userService.get();
	}

	protected LicenseService getLicenseService() throws ServletException {
		return licenseService.get();
	}

	protected String getProcessID() {
		return threadProcessId.get();
	}

	/**
	 * The array order is license, query, repository, user, which initThread relies on. If a lookup
	 * throws ServletException, the trace is printed and null is returned, which initThread cannot
	 * take.
	 */
	protected Object[] prepareThread() {
		try {
			HttpServletRequest request = getThreadLocalRequest();
			LicenseService licenseService = LicenseServiceLocator.locate(request);
			QueryService queryService = QueryServiceLocator.locate(request);
			RepositoryService repositoryService = RepositoryServiceLocator.locate(request);
			UserService userService = UserServiceLocator.locate(request);
			return new Object[]{licenseService, queryService, repositoryService, userService};
		}
		catch (ServletException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void initThread(Object[] data) {
		licenseService.set((LicenseService)data[0]);
		queryService.set((QueryService)data[1]);
		repositoryService.set((RepositoryService)data[2]);
		userService.set((UserService)data[3]);
	}

	protected void destroyThread() {
		licenseService.remove();
		queryService.remove();
		repositoryService.remove();
		userService.remove();
	}

	/**
	 * Strips every leading copy of the SOAP exception prefix and the spaces after it, e.g.
	 * "de.dorlevex.soap.client.SOAPException: de.dorlevex.soap.client.SOAPException: Not found"
	 * becomes "Not found". A null message stays null.
	 */
	protected static GWTException reduceError(Throwable e) {
		String message = e.getMessage();
		if (message != null) {
			String prefix = "de.dorlevex.soap.client.SOAPException:";
			while (message.startsWith(prefix))
				message = message.substring(prefix.length());
			while (message.startsWith(" "))
				message = message.substring(1);
		}
		return new GWTException(message);
	}

	/**
	 * The message goes to the query service log only when the session has a license service
	 * session. A failure while logging is printed and swallowed, and the original trace is always
	 * printed.
	 */
	protected void showError(Throwable e) {
		try {
			HttpSession session = getThreadLocalSession();
			if (LicenseServiceLocator.hasSession(session))
				getQueryService().logMessage(0, QueryService.SERVERITY_ERROR, e.getMessage());
		}
		catch (Throwable e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}

	/**
	 * The thread's process id must be set before registration, since later query calls in this
	 * thread read it through getProcessID.
	 */
	protected void startProcess(int relayId, String name, HttpSession session, Thread thread) {
		try {
			String processId = generateProcessId(session, relayId);
			threadProcessId.set(processId);
			addProgressThread(thread, processId);
		}
		catch (Throwable e) {
			showError(e);
		}
	}

	private void addProgressThread(Thread thread, String processId) throws ServletException {
		getProgressThread().addThread(processId, thread);
	}

	/**
	 * Recomputes the id from session and relayId, so these must match the values given to
	 * startProcess.
	 */
	protected void endProcess(int relayId, HttpSession session, Thread thread) {
		String processId = generateProcessId(session, relayId);
		removeProgressThread(processId);
	}

	protected void killProcess(int relayId, HttpSession session, Thread thread) {
		try {
			String processId = generateProcessId(session, relayId);
			removeProgressThread(processId);
			getQueryService().killProcess(processId);
		}
		catch (Throwable e) {
			showError(e);
		}
	}

	/**
	 * Lazily starts the shared progress thread, or replaces it if it has been interrupted. A new
	 * one takes the query service of the thread that happens to create it.
	 */
	private ProgressTransferThread getProgressThread() throws ServletException {
		synchronized (mutualExclude) {
			if (progressThread != null)
				if (progressThread.isInterrupted())
					progressThread = null;
			if (progressThread == null) {
				progressThread = new ProgressTransferThread(getQueryService());
				progressThread.start();
			}
			return progressThread;
		}
	}

	private void removeProgressThread(String processId) {
		synchronized (mutualExclude) {
			if (progressThread != null)
				if (progressThread.removeThread(processId)) {
					progressThread.interrupt();
					progressThread = null;
				}
		}
	}

	/**
	 * For session id "ABC" and relay 7 the id is "ABC:7".
	 */
	private String generateProcessId(HttpSession session, int relayId) {
		return new StringBuilder(String.valueOf(session.getId())).append(":").append(relayId).toString();
	}

}
