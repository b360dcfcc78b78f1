/*
 * Asks the engine's license pool to check all of its licenses; because needsProcess returns false,
 * the worker runs without a process and takes no arguments.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

/**
 * Implementation for CheckLicense Service<br>
 *
 */
public class CheckLicensesImpl extends ServiceWorker {

  /**
   * Constructor
   */
  public CheckLicensesImpl() {
    super("Check licenses");
  }

  @Override
  public boolean needsProcess() {
    return false;
  }

  /**
   * Checks all licenses<br>
   */
  public void perform(IOlapProcess process) throws Throwable {
    Engine.getLicensePool().checkAllLicenses();
  }
}
