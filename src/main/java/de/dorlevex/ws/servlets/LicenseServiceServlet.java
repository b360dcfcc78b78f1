/*
 * Publishes LicenseService as the SOAP service "LicenseService", implemented by
 * LicenseServiceImpl, through the shared ServiceServlet machinery.
 */
package de.dorlevex.ws.servlets;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.license.LicenseServiceImpl;
import de.dorlevex.ws.servlets.impl.ServiceServlet;

public class LicenseServiceServlet extends ServiceServlet {
  public LicenseServiceServlet() {
    super("LicenseService", LicenseService.class, LicenseServiceImpl.class);
  }
}
