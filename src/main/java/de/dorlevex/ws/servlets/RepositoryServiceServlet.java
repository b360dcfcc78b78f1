/*
 * Publishes RepositoryService as the SOAP service "RepositoryService", implemented by
 * RepositoryServiceImpl, whose requests run the repository workers, using the shared
 * ServiceServlet machinery.
 */
package de.dorlevex.ws.servlets;

import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.ws.repository.RepositoryServiceImpl;
import de.dorlevex.ws.servlets.impl.ServiceServlet;

public class RepositoryServiceServlet extends ServiceServlet {
  public RepositoryServiceServlet() {
    super("RepositoryService", RepositoryService.class, RepositoryServiceImpl.class);
  }
}
