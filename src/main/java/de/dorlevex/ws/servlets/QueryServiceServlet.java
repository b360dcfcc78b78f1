/*
 * Publishes QueryService as the SOAP service "QueryService", implemented by QueryServiceImpl,
 * through the shared ServiceServlet machinery.
 */
package de.dorlevex.ws.servlets;

import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.query.QueryServiceImpl;
import de.dorlevex.ws.servlets.impl.ServiceServlet;

public class QueryServiceServlet extends ServiceServlet {
  public QueryServiceServlet() {
    super("QueryService", QueryService.class, QueryServiceImpl.class);
  }
}
