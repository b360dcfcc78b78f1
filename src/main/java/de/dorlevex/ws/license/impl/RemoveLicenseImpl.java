/*
 * Removes a license from the engine's license pool by its code; nothing is caught or logged here,
 * so errors from the pool reach the caller unchanged.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

/**
 * Implementation for RemoveLicense Service<br>
 *
 */
public class RemoveLicenseImpl extends ServiceWorker {

  private String _licenseCode;

  /**
   * Constructor
   */
  public RemoveLicenseImpl(String licenseCode) {
    super("Remove license");
    _licenseCode = licenseCode;
  }

  /**
   * Removes an Olap License<br>
   */
  public void perform(IOlapProcess process) throws Throwable {
    Engine.getLicensePool().removeLicense(_licenseCode);
  }
}
