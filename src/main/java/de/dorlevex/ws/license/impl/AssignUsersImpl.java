/*
 * Hands a license code and an array of user names straight to the engine's license pool for
 * assignment; this worker adds no checks, logging or error handling of its own.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

/**
 * Implementation for AssignUsers Service<br>
 *
 */
public class AssignUsersImpl extends ServiceWorker {

  private String _licenseCode;
  private String[] _users;

  /**
   * Constructor
   */
  public AssignUsersImpl(String licenseCode, String[] users) {
    super("Assign users");
    _licenseCode = licenseCode;
    _users = users;
  }

  public void perform(IOlapProcess process) throws Throwable {
    Engine.getLicensePool().assignUsers(_licenseCode, _users);
  }
}
