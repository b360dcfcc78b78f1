/*
 * Removes a session by its id through the configured session manager and logs the id and the
 * elapsed time under the caller's session; a failure is logged the same way and rethrown.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.ws.ServiceWorker;

public class KillSessionImpl extends ServiceWorker {
  /**
   * Id of the session to remove, given at construction; the caller's own session is used only for
   * the log entries.
   */
  private String _killId;

  public KillSessionImpl(String killId) {
    super("Kill session");
    _killId = killId;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    long _startTime = System.currentTimeMillis();
    try {
      ISessionManager sessionManager = Engine.getConfig().getSessionManager();
      sessionManager.removeSession(_killId);
      EventLog.log(
          10302,
          process.getSession(),
          null,
          null,
          _killId,
          System.currentTimeMillis() - _startTime);
    } catch (Throwable th) {
      EventLog.log(
          10302,
          process.getSession(),
          null,
          null,
          _killId,
          System.currentTimeMillis() - _startTime,
          th);
      throw th;
    }
  }
}
