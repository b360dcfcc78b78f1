/*
 * Ends the caller's own session: its id is read and logged first, then the configured session
 * manager removes the session object that the process carries, and any failure is logged and
 * rethrown.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.ws.ServiceWorker;

/**
 * Web-Service Object for Ending Olap Session<br>
 *
 */
public class EndSessionImpl extends ServiceWorker {

  public EndSessionImpl() {
    super("End session");
  }
  
  /**
   * Terminates the current Olap-Session<br>
   */
  public void perform(IOlapProcess process) throws Throwable {
    long _startTime = System.currentTimeMillis();
    try {
      process.getSession().getUser();
      String sessionId = process.getSession().getId();
      // The success entry is written before removal, so if removeSession then throws, the log
      // holds this entry followed by a failure entry for the same id.
      EventLog.log(
          10301,
          process.getSession(),
          null,
          null,
          sessionId,
          System.currentTimeMillis() - _startTime);
      ISessionManager sessionManager = Engine.getConfig().getSessionManager();
      sessionManager.removeSession(process.getSession());
    } catch (Throwable th) {
      EventLog.log(
          10301,
          process.getSession(),
          null,
          null,
          process.getSession().getId(),
          System.currentTimeMillis() - _startTime,
          th);
      // Rethrowing after logging lets the caller see why the session could not be ended.
      throw th;
    }
  }
}
