/*
 * Runs a ServiceWorker inside a session and an IOlapProcess, and turns any failure into a
 * SOAPException. perform first builds the session from the request that ThreadContext holds for
 * the current thread. It then creates the process, optionally linked to a parent, attaches a
 * per-thread logger if the worker asks for one, and hands the process to the worker. Failures are
 * sorted by walking the cause chain: interruptions become a timeout message, known engine and SQL
 * errors are logged at debug level, and anything else is logged as an error. The finally block
 * clears the thread's request on every exit, then finishes the process if one was created and
 * detaches the logger.
 */
package de.dorlevex.ws;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SQLRepositoryException;
import de.dorlevex.ws.engineconfig.SessionImpl;

import java.nio.channels.ClosedByInterruptException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseServiceImpl {

	protected void perform(ServiceWorker worker) throws SOAPException {

		Session session = null;
		IOlapProcess process = null;
		try {

			// A LicenseException raised here arrives in the catch below wrapped in an IOlapError,
			// so it takes the expected-error path.
			session = getSession(ThreadContext.getRequest(), worker.needsProcess());

			String logInfo = worker.getLogInfo();
			byte serverity = worker.getServerity();
			String customProcessId = worker.getCustomProcessId();
			if (customProcessId != null) {
				IOlapProcess parentProcess = null;
				// An id such as "p1@job7" becomes process "job7", made a child of whatever
				// IOlapProcess.getProcess returns for "p1". Without "@" the whole string is the
				// id.
				int index = customProcessId.indexOf("@");
				if (index != -1) {
					String parentID = customProcessId.substring(0, index);
					parentProcess = IOlapProcess.getProcess(parentID);
					customProcessId = customProcessId.substring(index + 1);
				}
				process = new IOlapProcess(logInfo, session, customProcessId);
				if (parentProcess != null)
					process.setParentProcess(parentProcess);
			} else {
				process = new IOlapProcess(logInfo, session);
			}

			// on 0 do not install an individual logger
			if (serverity != Log.SERVERITY_NONE)
				LogManager.attachToThread(logInfo, serverity, session.getId());

			worker.perform(process);
		} catch (Throwable e) {
			// This is checked before isError, so an interruption wrapped inside an engine or SQL
			// error is still reported as a timeout.
			if (isTimedOut(e)) {
				Log.debug(e.getMessage());
				throw new SOAPException("Query timed out");
			}
			if (isError(e)) {
				// An error is an expected exception
				Log.debug(e.getMessage());
				throw new SOAPException(e);
			}

			Log.error(e);
			throw new SOAPException(e);
		} finally {
			// A servlet thread can serve later requests, so the request, response and user are
			// cleared here; otherwise the next call on this thread would see them.
			ThreadContext.removeRequest();
			if (process != null) {
				process.setFinished();
				process = null;
			}
			// This must mirror the attach condition, so getServerity has to return the same value
			// for the whole call.
			if (worker.getServerity() != Log.SERVERITY_NONE)
				LogManager.detachFromThread();
		}
	}

	/**
	 * Walks the cause chain until it finds a known engine or SQL exception type or reaches the end
	 * of the chain.
	 */
	private boolean isError(Throwable e) {
		if (e == null)
			return false;
		if (e instanceof IOlapError)
			return true;
		if (e instanceof SQLException)
			return true;
		if (e instanceof SQLRepositoryException)
			return true;
		if (e instanceof IOlapSQLException)
			return true;
		if (e instanceof SQLRepositoryException)
			return true;

		return isError(e.getCause());
	}
	
	
	private boolean isTimedOut(Throwable e) {
		if (e==null)
			return false;
		if (e instanceof InterruptedException)
			return true;
		if (e instanceof ClosedByInterruptException)
			return true;

		
		return isTimedOut(e.getCause());
	}
	
	/**
	 * needsSession decides what a license refusal means: true passes it on as an IOlapError, and
	 * false falls back to a dummy session. A call with no servlet request always gets a dummy
	 * session.
	 */
	private Session getSession(HttpServletRequest request, boolean needsSession) throws IOlapError {

		try {
			ISessionManager sessionManager = Engine.getConfig().getSessionManager();

			if (request == null) {
				return sessionManager.createDummySession();
			}

			try {
				return new SessionImpl(sessionManager, request);
			} catch (LicenseException e) {
				if (needsSession)
					throw e;
				else
					return sessionManager.createDummySession();
			}
		} catch (LicenseException e) {
			throw new IOlapError(e.getMessage(), e);
		}
	}

}
