/*
 * Resolves and remembers the webservice URL for a user session, and gives subclasses helpers for
 * session attributes that must not survive session serialization. The request-based lookup asks
 * the dispatcher only when the session holds no URL. It stores the answer back only for sticky
 * dispatchers, so a non-sticky setup chooses anew on every request.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.web.server.util.EnvironmentHelper;

import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceLocator {
  /**
   * Serializable holder whose value field is transient: if the container serializes the session,
   * the holder survives but its value comes back null.
   */
  private static class TransientAttribute implements Serializable {
    private transient Object value;
    public TransientAttribute(Object value) {
      this.value = value;
    }
    public Object get() {
      return value;
    }
  }

  public static void setWebserviceURL(HttpSession session, String url) throws ServletException {
    session.setAttribute("iolap.service.webserviceUrl", url);
  }

  public static String getWebserviceURL(HttpServletRequest request) throws ServletException {
    try {
      HttpSession session = request.getSession();
      if (session == null) {
        throw new ServletException("Unable to locate webservice-url (missing session)");
      }
      String webserviceUrl = (String)session.getAttribute("iolap.service.webserviceUrl");
      if (webserviceUrl == null) {
        WebserviceDispatcher dispatcher = DispatcherFactory.createDispatcher();
        String userName = EnvironmentHelper.getUserName(session);
        String password = EnvironmentHelper.getPassword(session);
        webserviceUrl = dispatcher.getWebserviceURL(request, userName, password);
        if (webserviceUrl == null) {
          throw new ServletException("Unable to find webservice-url");
        }
        if (dispatcher.isSticky()) {
          session.setAttribute("iolap.service.webserviceUrl", webserviceUrl);
        }
      }
      return webserviceUrl;
    } catch (ServletException e) {
      throw e;
    } catch (Throwable e) {
      throw new ServletException(e);
    }
  }

  /**
   * Without a request the dispatcher gets a null path, so path patterns do not restrict the
   * choice. The default credentials are used instead of the session's.
   */
  public static String getWebserviceURL() throws ServletException {
    WebserviceDispatcher dispatcher = DispatcherFactory.createDispatcher();
    String userName = EnvironmentHelper.getDefaultUser();
    String password = EnvironmentHelper.getDefaultPassword();
    return dispatcher.getWebserviceURL(null, userName, password);
  }

  protected static void setProxy() {
  }

  /**
   * Sets a "marked for transience" session parameter.
   * Only for session attributes that should not be
   * persisted by server.
   * @param session
   * @param key
   * @param value
   */
  protected static void setTransientSessionAttribute(HttpSession session, String key, Object value) {
    session.setAttribute(key, new TransientAttribute(value));
  }

  /**
   * Returns the transient session attribute (see 
   * setTransientSessionAttribute)
   * @param session
   * @param attribute
   * @return
   */
  protected static Object getTransientSessionAttribute(HttpSession session, String attribute) {
    // The cast requires the attribute to have been stored through setTransientSessionAttribute. A
    // null result also covers a value lost through serialization.
    TransientAttribute transientAttribute = (TransientAttribute)session.getAttribute(attribute);
    if (transientAttribute == null) {
      return null;
    }
    return transientAttribute.get();
  }
}
