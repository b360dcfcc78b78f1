/*
 * Publishes UserService as the SOAP service "UserService", implemented by UserServiceImpl, via the
 * shared ServiceServlet machinery.
 */
package de.dorlevex.ws.servlets;

import de.dorlevex.ws.interfaces.UserService;
import de.dorlevex.ws.servlets.impl.ServiceServlet;
import de.dorlevex.ws.user.UserServiceImpl;

public class UserServiceServlet extends ServiceServlet {
  public UserServiceServlet() {
    super("UserService", UserService.class, UserServiceImpl.class);
  }
}
