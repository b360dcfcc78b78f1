/*
 * Returns a per-session user service client for the session's webservice URL, creating it on first
 * use or when forced. The client is cached in the session as a transient attribute keyed by that
 * URL, so a different URL for the session yields a separate client.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;
import de.dorlevex.ws.clients.UserServiceImpl;
import de.dorlevex.ws.interfaces.UserService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives access to user service. 
 */
public class UserServiceLocator extends ServiceLocator {
  public static UserService locate(HttpServletRequest request) throws ServletException {
    return locate(request, false);
  }

  public static UserService locate(HttpServletRequest request, boolean force) throws ServletException {
    try {
      HttpSession session = request.getSession();
      String webserviceURL = getWebserviceURL(request);
      String key = "iolap.userService." + webserviceURL;
      UserService userService = (UserService)getTransientSessionAttribute(session, key);
      // A cached client lost through session serialization reads back as null and is rebuilt here.
      if (force || userService == null) {
        Cookies cookies = SessionHelper.getCookies(session);
        userService = create(webserviceURL,
            cookies,
            EnvironmentHelper.getUserName(session), 
            EnvironmentHelper.getPassword(session));
        setTransientSessionAttribute(session, key, userService);
      }
      return userService;
    } catch (Exception e) {
      // Only the message is kept here, so the original exception is not attached as the cause,
      // whereas create attaches it.
      throw new ServletException(e.getMessage());
    }
  }

  public static UserService create(String webserviceURL, Cookies cookies, String user, String password) throws ServletException {
    try {
      setProxy();
      return new UserServiceImpl(webserviceURL, user, password, cookies);
    } catch (Exception e) {
      throw new ServletException(e.getMessage(), e);
    }
  }
}
