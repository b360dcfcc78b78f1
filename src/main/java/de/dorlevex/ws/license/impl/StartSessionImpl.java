/*
 * Creates an engine session for the user bound to the current thread and returns its id. perform
 * checks licenses, parses the locale code, optionally removes the user's existing session, gathers
 * roles from the request and from the internal user service, then builds and registers the
 * session. On any failure the HTTP session is invalidated, the failure is logged, and the
 * throwable is rethrown.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.StringHelper;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.ThreadContext;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;
import de.dorlevex.ws.engineconfig.SessionImpl;
import de.dorlevex.ws.interfaces.UserService;
import de.dorlevex.ws.user.impl.InternalUserServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Web-Service Object for Starting Olap Session<br>
 *
 */
public class StartSessionImpl extends ServiceWorker {

  private String localeCode;
  /**
   * Narrowed to a byte when the session is built, so values outside the byte range wrap; for
   * example, 256 becomes 0.
   */
  private int type;
  private boolean killExistingSession;
  /**
   * Id of the created session; null until perform succeeds.
   */
  private String result;

  public StartSessionImpl(
      String localeCode,
      int type,
      boolean killExistingSession) {
    super("Start session");
    this.localeCode = localeCode;
    this.killExistingSession = killExistingSession;
    this.type = type;
  }

  public boolean needsProcess() {
    return false;
  }

  /**
   * Starts an Olap-Session<br>
   * An existing session of the user is removed if killExistingSession is set.<br>
   * localeCode is a String such as "de_DE" or "en_US"; the default locale is used if it is null.<br>
   * On failure the HTTP session is invalidated.
   */
  public void perform(IOlapProcess process) throws Throwable {
    long _startTime = System.currentTimeMillis();
    String user = ThreadContext.getUser();
    Log.info("Starting session for user " + user);
    try {
      // Licenses are checked first, so a license failure stops the start before any session is
      // removed or added.
      Engine.getLicensePool().checkAllLicenses();
      Locale locale = parseLocale();
      ISessionManager sessionManager = Engine.getConfig().getSessionManager();
      if (killExistingSession) {
        Log.info("Killing existing session for " + user);
        // The old session is removed before the new one is built, and the same flag is passed on
        // to addSession.
        sessionManager.removeSession(user, process.getSession());
      }
      String[] usedRoles = collectRoles(ThreadContext.getRequest(), user);
      de.dorlevex.server.process.Session olapSession =
          new SessionImpl(
              sessionManager, ThreadContext.getRequest(), user, usedRoles, locale, (byte) type);
      sessionManager.addSession(olapSession, killExistingSession);
      // The id is taken only after addSession returns, so the result stays null if registration
      // fails.
      result = olapSession.getId();
      EventLog.log(
          10300,
          olapSession,
          null,
          null,
          "Name: "
              + user
              + ", Type: "
              + type
              + ", Locale: "
              + localeCode
              + ", Kill: "
              + killExistingSession,
          System.currentTimeMillis() - _startTime);
    } catch (Throwable th) {
      // getSession(false) returns null instead of creating an HTTP session, so only an existing
      // one is invalidated.
      HttpServletRequest req = ThreadContext.getRequest();
      HttpSession session = req.getSession(false);
      if (session != null) {
        session.invalidate();
      }
      EventLog.log(
          10300,
          null,
          null,
          null,
          "Name: "
              + user
              + ", Type: "
              + type
              + ", Locale: "
              + localeCode
              + ", Kill: "
              + killExistingSession,
          System.currentTimeMillis() - _startTime,
          th);
      throw th;
    }
  }

  /**
   * Splits on underscores: "de_DE" gives language and country, "en" gives a language only, and
   * three or more parts such as "de_DE_x" fall back to the default locale.
   */
  private Locale parseLocale() {
    Locale locale = Locale.getDefault();
    if (localeCode != null) {
      String[] localeCodes = StringHelper.splitString(localeCode, "_");
      if (localeCodes.length == 1) {
        locale = new Locale(localeCodes[0]);
      } else if (localeCodes.length == 2) {
        locale = new Locale(localeCodes[0], localeCodes[1]);
      }
    }
    return locale;
  }

  public String getResult() {
    return result;
  }

  /**
   * User-service roles are added to the request's HashSet, so a role found by both sources appears
   * once, and the array order is not defined.
   */
  private static String[] collectRoles(HttpServletRequest request, String user)
    throws SOAPException {
    Collection<String> roles = collectRoles(request);
    roles.addAll(collectRoles(user));
    return roles.toArray(new String[0]);
  }

  /**
   * Tests every role name the application knows against the request and keeps the ones it holds.
   */
  private static Collection<String> collectRoles(HttpServletRequest request) {
    Set<String> result = new HashSet<String>();
    String[] roles = listRoles();
    for (int j = 0; j < roles.length; j++) {
      if (Engine.getConfig().checkRole(request, roles[j])) {
        result.add(roles[j]);
      }
    }
    return result;
  }

  /**
   * Returns an empty list when there is no user name, when the user service is unavailable, or
   * when it knows no such user; otherwise returns the user's stored roles.
   */
  private static Collection<String> collectRoles(String userName) throws SOAPException {
    if (userName == null) {
      return new ArrayList<String>();
    }
    UserService userService = InternalUserServiceImpl.getInstance();
    if (!userService.isAvailable()) {
      return new ArrayList<String>();
    }
    UserInfo user = userService.getUser(userName);
    if (user == null) {
      return new ArrayList<String>();
    }
    List<String> result = new ArrayList<String>();
    for (int j = 0; j < user.roles.length; j++) {
      result.add(user.roles[j]);
    }
    return result;
  }

  /**
   * Lists the available roles for the application<br>
   * Internal Method only<br>
   * Each role which is available in the UserService is listed<br>
   * Additionally the configured thin-user, power-user, admin and manager roles are listed<br>
   */
  private static String[] listRoles() {
    Set<String> result = new HashSet<String>();
    // A failure to list the user service's roles is ignored, so the configured roles below are
    // still returned.
    try {
      UserService userServiceImpl = InternalUserServiceImpl.getInstance();
      RoleInfo[] roles = userServiceImpl.listRoles();
      for (int i = 0; i < roles.length; i++) {
        result.add(roles[i].getName());
      }
    } catch (Throwable exc) {
    }
    // The configured role names are added in their own try block, so a config failure is logged
    // and the service's roles are kept.
    try {
      result.add(Engine.getConfig().getUserRole());
      result.add(Engine.getConfig().getPowerUserRole());
      result.add(Engine.getConfig().getAdminRole());
      result.add(Engine.getConfig().getManagerRole());
    } catch (Throwable ex) {
      Log.error(ex);
    }
    return result.toArray(new String[0]);
  }

}
