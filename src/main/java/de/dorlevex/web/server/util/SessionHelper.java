/*
 * Static helpers over the HTTP session: they read and write per-user values stored under "iolap."
 * attribute keys and fall back to fixed defaults when a value is absent. Role flags, session id,
 * cookies and locale are plain attribute lookups. Session id and cookies are written and removed
 * as a pair. The stylesheet and logo come from the first entry in the repository's ".styles"
 * resource whose user and role both match the current user.
 */
package de.dorlevex.web.server.util;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.util.StringHelper;
import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.web.server.service.UserServiceLocator;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.ws.interfaces.UserService;
import de.dorlevex.xml.data.styles.PatternType;
import de.dorlevex.xml.data.styles.StylesType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.Iterator;
import java.util.Locale;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionHelper {

  /**
   * Falls back to EnvironmentHelper.getDefaultUser() when no user was stored, so the style
   * matching below always compares against some name; exceptions from that fallback propagate to
   * the caller.
   */
  public static String getRemoteUser(final HttpSession session)
  throws NamingException, ServletException {
    final String remoteUser = (String) session.getAttribute("iolap.auth.user");
    if (remoteUser == null) {
      return EnvironmentHelper.getDefaultUser();
    }
    return remoteUser;
  }

  /**
   * request.getSession() creates a session when none exists, so this never sees a null session; an
   * unset flag counts as false, as in the three checks that follow.
   */
  public static boolean isAdministrator(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final Boolean isAdministrator =
      (Boolean) session.getAttribute("iolap.isAdministrator");
    if (isAdministrator == null) {
      return false;
    }
    return isAdministrator.booleanValue();
  }

  public static boolean isPowerUser(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final Boolean isPowerUser = (Boolean) session.getAttribute("iolap.isPowerUser");
    if (isPowerUser == null) {
      return false;
    }
    return isPowerUser.booleanValue();
  }

  public static boolean isThinUser(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final Boolean isThinUser = (Boolean) session.getAttribute("iolap.isThinUser");
    if (isThinUser == null) {
      return false;
    }
    return isThinUser.booleanValue();
  }

  public static boolean isManager(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final Boolean isManager = (Boolean) session.getAttribute("iolap.isManager");
    if (isManager == null) {
      return false;
    }
    return isManager.booleanValue();
  }

  public static boolean isAutoLoggedIn(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final Boolean autoLoggedIn = (Boolean) session.getAttribute("isAutoLoggedIn");
    if (autoLoggedIn == null) {
      return false;
    }
    return autoLoggedIn.booleanValue();
  }

  /**
   * Both values are written together and removeSessionIds clears both, so the getters below see
   * either both or neither unless something else touches these keys.
   */
  public static void setSessionIds(final HttpServletRequest request, final String sessionId,
    final Cookies cookies) {
    final HttpSession session = request.getSession();
    session.setAttribute("iolap.sessionId", sessionId);
    session.setAttribute("iolap.cookies", cookies);
  }

  public static void removeSessionIds(final HttpServletRequest request) {
    final HttpSession session = request.getSession();
    session.removeAttribute("iolap.sessionId");
    session.removeAttribute("iolap.cookies");
  }

  public static String getSessionId(final HttpServletRequest request)
  throws ServletException {
    final HttpSession session = request.getSession();
    return getSessionId(session);
  }

  /**
   * Returns null both before setSessionIds and after removeSessionIds.
   */
  public static String getSessionId(final HttpSession session)
  throws ServletException {
    return (String) session.getAttribute("iolap.sessionId");
  }

  public static Cookies getCookies(final HttpServletRequest request)
  throws ServletException {
    final HttpSession session = request.getSession();
    return getCookies(session);
  }

  public static Cookies getCookies(final HttpSession session)
  throws ServletException {
    // The request overload never reaches this branch, because getSession() there always returns a
    // session.
    if (session == null) {
      return null;
    }
    return (Cookies) session.getAttribute("iolap.cookies");
  }

  /**
   * Order of preference: the JVM default for a null request, then a locale stored in the session,
   * then the request's locale, then the JVM default again.
   */
  public static Locale getLocale(final HttpServletRequest request) {
    if (request == null) {
      return Locale.getDefault();
    }
    final Locale locale =
      (Locale) request.getSession().getAttribute("iolap.locale");
    if (locale != null) {
      return locale;
    }
    if (request.getLocale() == null) {
      return Locale.getDefault();
    }
    return request.getLocale();
  }

  public static boolean isUserServiceAvailable(final HttpServletRequest request) {
    try {
      final UserService userService = UserServiceLocator.locate(request);
      return userService.isAvailable();
    } catch (final Throwable t) {
      t.printStackTrace();
      return false;
    }
  }

  public static String getStylesheet(final HttpServletRequest request)
  throws ServletException {
    final PatternType pattern = getStylePattern(request);
    // null means either no resource, no matching pattern or a load failure; callers cannot tell
    // these apart.
    if (pattern == null) {
      return null;
    }
    return pattern.stylesheet;
  }

  public static String getLogo(final HttpServletRequest request) {
    final PatternType pattern = getStylePattern(request);
    if (pattern == null) {
      // A stored pattern whose logo is null is returned as null; only the no-match case gets
      // "logo.gif".
      return "logo.gif";
    }
    return pattern.logo;
  }

  /**
   * Reloads and unmarshals ".styles" on every call, so getStylesheet and getLogo each cost a
   * repository round trip. Patterns are tried in list order and any exception yields null.
   */
  private static PatternType getStylePattern(final HttpServletRequest request) {
    try {
      final RepositoryService repositoryService = RepositoryServiceLocator.locate(request);
      final byte[] data = repositoryService.loadResource(".styles");
      if (data == null) {
        return null;
      }
      final StylesType styles = XMLHelper.unmarshal(data, StylesType.class);
      final String userName =
        getRemoteUser(request.getSession());
      // first pattern matching both the user and the role wins
      for (final Iterator it = styles.getPatterns().iterator(); it.hasNext();) {
        final PatternType pattern = (PatternType) it.next();
        // The pattern's user string is the wildcard side of the comparison. A role of "*" skips
        // the container role check, so a pattern with a matching user and role "*" is chosen even
        // for a user with no roles.
        if (StringHelper.compareWithWildcards(pattern.user, userName)) {
          if ("*".equals(pattern.role) || request.isUserInRole(pattern.role)) {
            return pattern;
          }
        }
      }
    } catch (final Throwable t) {
      return null;
    }
    return null;
  }
}
