/*
 * Adapts a servlet HTTP session to the engine's Session interface, keeping user, roles, locale,
 * type, id and license data as HttpSession attributes rather than in fields. The full constructors
 * write those attributes for a new login. The HttpSession-based constructors reattach to an
 * existing session and check it by reading the user. The manager-only constructor makes a session
 * without HttpSession, for which most getters return fixed defaults. Getters throw
 * LicenseException when an attribute is missing or the container reports the session invalidated.
 * A per-instance semaphore caps concurrent processes between lockSemaphore and releaseSemaphore.
 */
package de.dorlevex.ws.engineconfig;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;

import java.io.Serializable;
import java.sql.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionImpl implements Session {

  /**
   * Permits per instance: an eleventh concurrent lockSemaphore waits until a permit is released or
   * its timeout runs out.
   */
  private static final int MAX_CONCURRENT_PROCESSES = 10;

  /**
   * Shared counter for the hex prefix of generated ids; for example the value 26 becomes the
   * prefix "1A".
   */
  private static long nextSessionNumber = 1;

  private ISessionManager sessionManager;

  private HttpSession httpSession = null;
  
  private HttpServletRequest request = null;
  
  /**
   * Owned by this object, not stored in the HttpSession, so each SessionImpl wrapping the same
   * HttpSession has its own ten permits.
   */
  private Semaphore semaphore = new Semaphore(MAX_CONCURRENT_PROCESSES);

  public SessionImpl(ISessionManager sessionManager, HttpServletRequest request, String user, String[] roles, Locale locale, 
                     byte type) throws LicenseException {
    // Passes a null id, so the chained constructor generates one.
    this(sessionManager, request, user, roles, locale, type, null);
  }

  public SessionImpl(ISessionManager sessionManager, HttpServletRequest request, String user, String[] roles, Locale locale, 
                     byte type, String id) throws LicenseException {
    this.sessionManager = sessionManager;
    this.request = request;
    // getSession() returns the current HttpSession or creates one, so the attributes below always
    // have a target.
    httpSession = request.getSession();
    // Normal Session
    if (user == null) {
      user = "Unknown";
    }
    if (id == null) {
      String base  = Long.toHexString(nextSessionNumber++);
      base = base.toUpperCase();
      // For example, counter 255 and container id "abc" give "FF:abc"; the counter prefix keeps
      // ids distinct when several sessions are built over one HttpSession.
      id = (base) + ":" + httpSession.getId();
    }
    httpSession.setAttribute("iolapWS.sessionid", id);
    httpSession.setAttribute("iolapWS.session.user", user);
    httpSession.setAttribute("iolapWS.session.roles", roles);
    httpSession.setAttribute("iolapWS.session.locale", locale);
    // Stored boxed; getType unboxes it on return.
    httpSession.setAttribute("iolapWS.session.type", new Byte(type));
  }

  public SessionImpl(ISessionManager sessionManager, HttpSession httpSession) throws LicenseException {
    try {
      this.sessionManager = sessionManager;
      this.httpSession = httpSession;
      // Both calls are probes: on an invalidated session the container throws
      // IllegalStateException, mapped to LicenseException below, and getUser also throws if no
      // user attribute was ever stored.
      this.httpSession.getLastAccessedTime();
      this.getUser();
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }
  

  public SessionImpl(ISessionManager sessionManager, HttpServletRequest request) throws LicenseException {
    this(sessionManager, request.getSession());
    // Set after delegation because the chained constructor takes no request; isInRole passes this
    // field to the global role check.
    this.request = request;
  }

  /**
   * No HttpSession: getters return their system fallbacks, and the setters and markAsActive do
   * nothing.
   */
  public SessionImpl(ISessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  /**
   * Does nothing without an HttpSession; on a web session getLicenseNumber and isNamed throw until
   * this has run.
   */
  public void setLicenseKey(LicenseKey licenseKey) throws LicenseException {
    try {
      if (httpSession != null) {
        httpSession.setAttribute("iolapWS.session.licenseNumber", new Short(licenseKey.getLicenseId()));
        httpSession.setAttribute("iolapWS.session.isNamed", new Boolean(licenseKey.isNamed()));
      }
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public short getLicenseNumber() throws LicenseException {
    try {
      if (httpSession == null) {
        return 0;
      }
      Short number = ((Short) httpSession.getAttribute("iolapWS.session.licenseNumber"));
      if (number == null) {
        throw new LicenseException("Invalid session");
      }
      return number.shortValue();
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public boolean isNamed() throws LicenseException {
    try {
      if (httpSession == null) {
        return false;
      }
      Boolean result = ((Boolean) httpSession.getAttribute("iolapWS.session.isNamed"));
      if (result == null) {
        throw new LicenseException("Invalid session");
      }
      return result.booleanValue();
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public String getUser() throws LicenseException {
    try {
      if (httpSession == null) {
        return "System";
      }
      String user = (String) httpSession.getAttribute("iolapWS.session.user");
      if (user == null) {
        throw new LicenseException("Invalid session");
      }
      return user;
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public String[] getRoles() throws LicenseException {
    try {
      if (httpSession == null) {
        return new String[0];
      }
      String[] roles = (String[]) httpSession.getAttribute("iolapWS.session.roles");
      if (roles == null) {
        throw new LicenseException("Invalid session");
      }
      return roles;
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public Locale getLocale() throws LicenseException {
    try {
      if (httpSession == null) {
        return Locale.getDefault();
      }
      Locale locale = (Locale) httpSession.getAttribute("iolapWS.session.locale");
      if (locale == null) {
        throw new LicenseException("Invalid session");
      }
      return locale;
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public String getId() throws LicenseException {
    try {
      if (httpSession == null) {
        return "SYSTEM-SESSION";
      }
      String id = (String) httpSession.getAttribute("iolapWS.sessionid");
      if (id == null) {
        throw new LicenseException("Invalid session");
      }
      return id;
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public Date getLastActivity() throws LicenseException {
    try {
      if (httpSession == null) {
        return new Date(System.currentTimeMillis());
      }
      return new Date(httpSession.getLastAccessedTime());
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public void markAsActive() throws LicenseException {
    try {
      if (httpSession != null) {
        // Only web sessions are handed to the manager; a session without HttpSession is never
        // registered here.
        sessionManager.rememberSession(this);
      }
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  @Override
  public String toString() {
    try {
      String[] roles = getRoles();
      StringBuffer roleBuffer = new StringBuffer();
      for (int n = 0; n < roles.length; n++) {
        if (n > 0) {
          roleBuffer.append(",");
        }
        roleBuffer.append(roles[n]);
      }
      return getUser() + ":" + getId();
    }
    catch (LicenseException e) {
      // A broken session prints as its exception message ("Invalid session") instead of throwing
      // out of toString.
      return e.getMessage();
    }
  }

  public byte getType() throws LicenseException {
    try {
      Byte type = (Byte) httpSession.getAttribute("iolapWS.session.type");
      if (type == null) {
        throw new LicenseException("Invalid session");
      }
      return type;
    }
    catch (IllegalStateException e) {
      throw new LicenseException("Invalid session", e);
    }
  }

  public void kill() {
    // Processes listed for this session are killed first, then the HttpSession is invalidated; a
    // session without HttpSession only has its processes killed.
    for (IOlapProcess p : IOlapProcess.listProcesses(this)) {
      p.kill();
    }
    if (httpSession != null) {
      httpSession.invalidate();
    }
  }

  public HttpSession getHttpSession() {
    return httpSession;
  }

  public boolean isInRole(String roleName) throws LicenseException {
    // Global Config
    if (Engine.getConfig().checkRole(this.request, roleName)) {
      return true;
    }
    // Intern
    String[] roles = getRoles();
    for (int n = 0; n < roles.length; n++) {
      if (roles[n].equals(roleName)) {
        return true;
      }
    }
    return false;
  }

  public void lockSemaphore(IOlapProcess process) throws IOlapError {
    try {
      // Time left until the process deadline. If it is zero or negative, tryAcquire does not wait,
      // so a full semaphore fails at once; with a deadline 500 ms away it waits up to 500 ms for a
      // free permit.
      long timeout = process.getTimeoutTimestamp() - System.currentTimeMillis();
      if (!semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS )) {
        throw new IOlapError("Maximum number of concurrent processes for session reached");
      }
    }
    catch (InterruptedException e) {
      // An interrupted wait is reported with the same message as a timeout.
      throw new IOlapError("Maximum number of concurrent processes for session reached");
    }
  }

  public void releaseSemaphore() {
    // Must follow a successful lockSemaphore; Semaphore does not track owners, so an unmatched
    // release raises the permit count above ten.
    semaphore.release();
  }

  public Serializable getAttribute(String name) throws LicenseException {
    if (httpSession == null) {
      return null;
    }
    // The cast means a value stored under this name that is not Serializable raises
    // ClassCastException here.
    return (Serializable) httpSession.getAttribute(name);
  }

  public void setAttribute(String name, Serializable value) throws LicenseException {
    if (httpSession == null) {
      return;
    }
    httpSession.setAttribute(name, value);
  }

  public void removeAttribute(String name) throws LicenseException {
    if (httpSession == null) {
      return;
    }
    httpSession.removeAttribute(name);
  }

}
