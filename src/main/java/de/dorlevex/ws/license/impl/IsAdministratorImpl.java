/*
 * Reports whether the current request holds the configured administrator role: perform reads the
 * role name from the engine config, checks it against the thread's request, and keeps the answer
 * for getResult.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.ThreadContext;

/**
 * Implementation for IsAdministrator Service<br>
 *
 */
public class IsAdministratorImpl extends ServiceWorker {

  /**
   * False until perform has run.
   */
  private boolean _result;

  /**
   * Constructor
   */
  public IsAdministratorImpl() {
    super("Administrator check");
  }

  public boolean needsProcess() {
    return false;
  }

  /**
   * Checks the role of the user
   */
  public void perform(IOlapProcess process) throws Throwable {
    String adminRole = Engine.getConfig().getAdminRole();
    _result = Engine.getConfig().checkRole(ThreadContext.getRequest(), adminRole);
  }

  public boolean getResult() {
    return _result;
  }
}
