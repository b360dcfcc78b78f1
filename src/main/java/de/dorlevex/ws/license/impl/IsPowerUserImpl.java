/*
 * Reports whether the current request holds the configured power-user role: perform reads the role
 * name from the engine config, checks it against the thread's request, and keeps the answer for
 * getResult.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.ThreadContext;

/**
 * Implementation for IsPowerUser Service<br>
 *
 */
public class IsPowerUserImpl extends ServiceWorker {

  /**
   * False until perform has run.
   */
  private boolean _result;

  /**
   * Constructor
   */
  public IsPowerUserImpl() {
    super("Power-user check");
  }

  public boolean needsProcess() {
    return false;
  }

  /**
   * Checks the role of the user
   */
  public void perform(IOlapProcess process) throws Throwable {
    String powerRole = Engine.getConfig().getPowerUserRole();
    _result = Engine.getConfig().checkRole(ThreadContext.getRequest(), powerRole);
  }

  public boolean getResult() {
    return _result;
  }
}
