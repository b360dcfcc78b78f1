/*
 * Serves the portal's remote calls for login, logout, server and session information, client
 * logging, password change and log listeners. startSession(HttpServletRequest, ...) keeps
 * credentials, a session version and role flags as "iolap." session attributes, and fills the
 * inherited service holders that the getXxxService calls use later. getServerInfo reads those
 * attributes and can log in on its own first, from negotiated credentials, from the USER and TOKEN
 * cookies that startSession(String, ...) writes, or as the guest user. endSession clears the
 * attributes, but only when the client's session version matches the stored one.
 */
package de.dorlevex.web.server;

import com.google.gwt.logging.server.StackTraceDeobfuscator;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalService;
import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;
import de.dorlevex.web.server.navigation.IndexHelper;
import de.dorlevex.web.server.service.LicenseServiceLocator;
import de.dorlevex.web.server.service.LogoutListener;
import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.web.server.service.ServiceLocator;
import de.dorlevex.web.server.service.UserServiceLocator;
import de.dorlevex.web.server.util.Cruncher;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;
import de.dorlevex.ws.clients.LicenseServiceImpl;
import de.dorlevex.ws.data.LogEntry;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.realm.GenericPrincipal;

/*
 * Portal service implementation.
 */
public class PortalServiceImpl extends BasicServiceImpl implements PortalService {

	/**
	 * Shared by every instance and every HTTP session. Each login stores the current value and
	 * then increments it, so each login gets a new number, and endSession can ignore a logout sent
	 * by a page from an earlier login.
	 */
	private static int nextSessionVersion = 1;
	
	/**
	 * Stays null when construction fails in init, and log then sends the record through unchanged.
	 */
	private StackTraceDeobfuscator deobfuscator;

	protected boolean isAsync() { return false; }

	public PortalServiceImpl() { }
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		try {
			deobfuscator = new WarStackTraceDeobfuscator();
		}
		catch (Throwable t) {
			System.out.println("Unable to initialize StackTraceDeobfuscator for web-frontend"); 
		}
	}

	/**
	 * Rewrites the record for the client's permutation and prints each throwable along the cause
	 * chain. It maps SEVERE to the error severity and every other level to info, and always echoes
	 * the message to stdout. Any failure is printed and swallowed, so logging never throws back to
	 * the client.
	 */
	public void log(LogRecord record) throws GWTException {
		try {
			if (deobfuscator != null) {
				record = deobfuscator.deobfuscateLogRecord(record, getPermutationStrongName());
			}
			
			Throwable t = record.getThrown();
			while (t != null) {
			   t.printStackTrace();
			   t = t.getCause();
			}

			// 3 = info, 1 = severe
			int l = QueryService.SERVERITY_INFO;
			if (record.getLevel().equals(Level.SEVERE)) {
				l = QueryService.SERVERITY_ERROR;
			}
			
			// The message goes to the backend log only when a license session exists; before login
			// it is printed only.
			if (LicenseServiceLocator.hasSession(getThreadLocalSession())) {
				getQueryService().logMessage(0, l, record.getMessage());
			}
			System.out.println(record.getMessage());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public GWTServerInfo getServerInfo() throws GWTException {
		return getServerInfo(true);
	}

	/*
	 * Get server information
	 */
	public GWTServerInfo getServerInfo(boolean autoStartSession) throws GWTException {
		// Returns the info the client needs to start up, and with autoStartSession it may log in
		// first. Any failure is shown, reduced and rethrown as a GWTException.
		try {

			HttpSession session = getThreadLocalSession();
			HttpServletRequest request = getThreadLocalRequest();

			String user = null;
			String password = null;
			
			// Negotiate path: the principal name becomes the user, and the password is "AUTO:"
			// followed by the comma-joined roles, for example roles admin and sales give
			// "AUTO:admin,sales". The isAutoLoggedIn flag later turns showLogin off.
			if (autoStartSession && !LicenseServiceLocator.hasSession(session)) {

				if ("NEGOTIATE".equalsIgnoreCase(request
						.getAuthType())) {
					Principal userPrincipal = request.getUserPrincipal();
					if (userPrincipal instanceof GenericPrincipal) {
						GenericPrincipal principal = (GenericPrincipal)userPrincipal;
						user = principal.getName();
						// Simulate login with negotiated credentials
						StringBuffer sb = new StringBuffer();
						sb.append("AUTO:");
						String[] roles = principal.getRoles();
						for (int n = 0; n < roles.length; n++) {
							if (n > 0) 
								sb.append(",");
							sb.append(roles[n]);
						}
						password = sb.toString();
						request.getSession().setAttribute("isAutoLoggedIn", new Boolean(true));
					}
				}
				else {
					// Otherwise the USER and TOKEN cookies are read, and TOKEN is passed through
					// Cruncher.decode. An empty TOKEN leaves password null. Failures while reading
					// cookies are printed and skipped, so the guest fallback below still applies.
					try {
						Cookie[] cookies = request.getCookies();
						for (Cookie cookie : cookies) {
							if ("USER".equals(cookie.getName())) {
								user = cookie.getValue();
							}
							else if ("TOKEN".equals(cookie.getName())) {
								String credentials = cookie.getValue();
								if (credentials.length() > 0) {
									password = new String(Cruncher.decode(credentials));
								}
							}
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				// Login needs both user and password, otherwise a guest login if enabled. A failed
				// authentication throws from startSession and reaches the outer catch.
				if (user != null && password != null) {
					startSession(request, user, password, false);
				}
				else if (EnvironmentHelper.isGuestLoginEnabled()) {
					startSession(request, EnvironmentHelper
							.getDefaultUser(), EnvironmentHelper
							.getDefaultPassword(), false);
				}
			}

			QueryService queryService = getQueryService();
			RepositoryService repositoryService = getRepositoryService();

			GWTServerInfo serverInfo = new GWTServerInfo();
			serverInfo.server = request.getServerName();
			serverInfo.product = queryService.getProduct();
			serverInfo.version = queryService.getVersion();
			serverInfo.build = Integer.toString(queryService.getBuild());

			serverInfo.isUserServiceAvailable = SessionHelper
					.isUserServiceAvailable(request);

			serverInfo.isUserAutomationEnabled = EnvironmentHelper
					.isUserAutomationEnabled();
			
			// If looking up the mail session fails, the flag keeps its default.
			try {
				serverInfo.isMailServiceAvailable = 
					EnvironmentHelper.getMailSession() != null;
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
			// The workbench URL is set only when the configured context is not blank and the
			// container resolves it.
			try {
				String workbenchContext = EnvironmentHelper.getWorkbenchContext();
				if ((workbenchContext != null) && workbenchContext.trim().length() > 0) {
					ServletContext servletContext = request.getSession().getServletContext();
					if (servletContext.getContext(workbenchContext) != null) {
						serverInfo.workbenchURL = workbenchContext;
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

			// True by default; for a logged-in session it becomes false only after a negotiated
			// auto-login.
			serverInfo.showLogin = true;

			if (LicenseServiceLocator.hasSession(session)) {
				Integer sessionVersion = (Integer) session
						.getAttribute("iolap.sessionVersion");
				serverInfo.isLoggedIn = true;
				serverInfo.userName = SessionHelper.getRemoteUser(session);
				// Not null only when this call did the auto-login itself; startSession(String,
				// ...) sets it afterwards.
				serverInfo.password = password;
				serverInfo.language = SessionHelper.getLocale(request)
						.getLanguage();
				serverInfo.sessionId = SessionHelper.getSessionId(request);
				if (sessionVersion != null) {
					serverInfo.sessionVersion = sessionVersion.intValue();
				}
				serverInfo.isAdmin = SessionHelper.isAdministrator(request);
				serverInfo.isPowerUser = SessionHelper.isPowerUser(request);
				serverInfo.isManager = SessionHelper.isManager(request);
				serverInfo.isThinUser = SessionHelper.isThinUser(request);
				// True when logged in as the configured default user, for example after a guest
				// login.
				serverInfo.isDefaultUser = (serverInfo.userName
						.equals(EnvironmentHelper.getDefaultUser()));
				serverInfo.keepAliveInterval = EnvironmentHelper
						.getKeepAliveInterval();
				serverInfo.showLogin = !SessionHelper.isAutoLoggedIn(request);
			}

			serverInfo.stylesheet = SessionHelper.getStylesheet(request);
			serverInfo.logo = SessionHelper.getLogo(request);
			serverInfo.defaultEmailSender = EnvironmentHelper.getMailFrom();
			serverInfo.mobileHideNavigation = EnvironmentHelper.getMobileHideNavigation();

			// hidePortal applies to one call unless hidePortalPermanent is set, because the
			// attribute is removed after it is read. The toolbar is hidden only together with the
			// portal, and a hidden portal skips loading the root folder and bookmarks.
			Boolean hidePortal = (Boolean) session.getAttribute("iolap.hidePortal");
			Boolean hideToolbar = (Boolean) session.getAttribute("iolap.hideToolbar");
			if ((hidePortal != null) && hidePortal) {
				serverInfo.hidePortal = true;
				Boolean hidePortalPermanent = (Boolean) session.getAttribute("iolap.hidePortalPermanent");
				if (hidePortalPermanent == null || !hidePortalPermanent) {
					session.removeAttribute("iolap.hidePortal");
				}
				if ((hideToolbar != null) && hideToolbar) {
					serverInfo.hideToolbar = true;
				}
			}
			else {
				serverInfo.rootFolder = new GWTFileInfo();
				serverInfo.rootFolder.path = "/";
				serverInfo.rootFolder.isFolder = true;

				// Admin rights on the root are taken from admin access to ".info".
				serverInfo.rootFolder.canAdmin = repositoryService.checkAccess("admin", ".info");

				InfoType rootinfo = IndexHelper.loadIndexInfo(
						repositoryService, "/");
				// The root folder is visible only when its index info could be loaded.
				if (rootinfo != null) {
					serverInfo.rootFolder.title = rootinfo.getTitle();
					serverInfo.rootFolder.description = rootinfo
							.getDescription();
					serverInfo.rootFolder.isVisible = true;
				} else {
					serverInfo.rootFolder.isVisible = false;
				}
				serverInfo.bookmarks = RepositoryServiceImpl.loadBookmarks(repositoryService,
						serverInfo.userName);
			}
			return serverInfo;
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	/*
	 * Perform login.
	 */
	public GWTServerInfo startSession(String user, String password,
			boolean relogin, boolean autologin) throws GWTException {

		// Logs in, builds server info without a second auto-start, and copies the password into
		// it. It then updates the user's crontab password and writes the USER and TOKEN cookies
		// that getServerInfo reads on later visits.
		try {
			HttpServletRequest request = getThreadLocalRequest();
			HttpServletResponse response = getThreadLocalResponse();

			if (!startSession(request, user, password, relogin)) {
				return null;
			}

			GWTServerInfo serverInfo = getServerInfo(false);
			serverInfo.password = password;

			// A crontab update failure is printed and does not stop the login.
			try {
				updateCrontabPassword(getRepositoryService(), user, password);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// 30 × 60 × 60 × 24 = 2,592,000 seconds, which is 30 days. Without autologin both
			// cookies are rewritten empty with max age 0, which deletes cookies stored earlier, so
			// later visits do not log in on their own.
			int cookieAge = 30 * 60 * 60 * 24;
			if (!autologin) {
				user = "";
				password = "";
				cookieAge = 0;
			}

			String contextPath = request.getContextPath();

			Cookie userCookie = new Cookie("USER", user);
			userCookie.setPath(contextPath);
			userCookie.setMaxAge(cookieAge);
			response.addCookie(userCookie);

			// The path is scoped to the context path so that later requests to this application
			// send the cookie back. It is HttpOnly, and secure whenever the login request came
			// over a secure connection.
			Cookie cookie = new Cookie("TOKEN", Cruncher.encode(password));
			cookie.setPath(contextPath);
			cookie.setMaxAge(cookieAge);
			cookie.setHttpOnly(true);
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);

			return serverInfo;
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	/*
	 * Start a new session.
	 */
	public static boolean startSession(HttpServletRequest request,
			String user, String password, boolean relogin) throws Exception {

		// Clears stored backend cookies and stores the credentials and a new session version
		// before the license service is located. If any step throws, those three attributes are
		// removed again and the exception is rethrown, so the caller sees the failure.
		HttpSession session = request.getSession();
		session.removeAttribute("iolap.cookies");
		session.setAttribute("iolap.auth.user", user);
		session.setAttribute("iolap.auth.password", password);
		session.setAttribute("iolap.sessionVersion", new Integer(
				nextSessionVersion++));
		try {

			LicenseService myLicenseService = LicenseServiceLocator.locate(
					request, true);

			// Will throw error upon invalid authentication
			myLicenseService.ping();

			// These role flags are what getServerInfo and connectToSession read back through the
			// same attribute names.
			session.setAttribute("iolap.isAdministrator", new Boolean(
					myLicenseService.isAdministrator()));
			session.setAttribute("iolap.isPowerUser", new Boolean(
					myLicenseService.isPowerUser()));
			session.setAttribute("iolap.isThinUser", new Boolean(
					myLicenseService.isThinUser()));
			session.setAttribute("iolap.isManager", new Boolean(
					myLicenseService.isManager()));

			// Client type: 0 = administrator, 1 = power user, 2 = user
			int clientType = 2;
			if (SessionHelper.isAdministrator(request)) {
				clientType = 0;
			} else if (SessionHelper.isPowerUser(request)) {
				clientType = 1;
			}
			String locale = SessionHelper.getLocale(request).toString();
			String sessionId = myLicenseService.startSessionExt(clientType,
					locale, relogin, 10 + 60 * 5);
			Cookies cookies = myLicenseService.getCookies();

			SessionHelper.setSessionIds(request, sessionId, cookies);

			// The listener keeps the backend URL, cookies and credentials in the session under a
			// fixed key.
			LogoutListener listener = new LogoutListener(((LicenseServiceImpl)myLicenseService).getURL(), cookies, user, password);
			session.setAttribute("iolap.service.logoutListener", listener);
			
			// The holders are filled only after the backend session has started, so later
			// getXxxService calls use the new login.
			licenseService.set(myLicenseService);
			repositoryService.set(RepositoryServiceLocator.locate(request, true));
			queryService.set(QueryServiceLocator.locate(request, true));
			userService.set(UserServiceLocator.locate(request, true));
			
			return true;
		} catch (Exception t) {
			session.removeAttribute("iolap.auth.user");
			session.removeAttribute("iolap.auth.password");
			session.removeAttribute("iolap.sessionVersion");
			throw t;
		}
	}

	/*
	 * Perform logout.
	 */
	public void endSession(boolean removeCookies, int sessionVersion)
			throws GWTException {
		// Ends the session only when the client's version matches the stored one, or when none is
		// stored. For example, a request carrying 4 while the session holds 5 does nothing. On a
		// match it can expire the TOKEN cookie, the USER cookie is left as it is, and it removes
		// every "iolap." attribute. Errors are printed only.
		try {

			HttpServletRequest request = getThreadLocalRequest();
			HttpServletResponse response = getThreadLocalResponse();
			HttpSession session = getThreadLocalSession();

			boolean endSession = true;

			if (session != null) {
				Integer currentSessionVersion = (Integer) session
						.getAttribute("iolap.sessionVersion");
				if (currentSessionVersion != null
						&& sessionVersion != currentSessionVersion
								.intValue()) {
					endSession = false;
				}
			}
			if (endSession) {
				if (removeCookies) {
					Cookie cookie = new Cookie("TOKEN", "");
					cookie.setPath(request.getContextPath());
					cookie.setMaxAge(0);
					response.addCookie(cookie);
				}
				if (session != null) {
					Enumeration e = session.getAttributeNames();
					while (e.hasMoreElements()) {
						String attrName = (String) e.nextElement();
						if (attrName.startsWith("iolap.")) {
							session.removeAttribute(attrName);
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Attaches to an existing backend session from its webservice URL and cookies, using an empty
	 * session id. The URL and ids are set before the services are located, and the session gets
	 * the default user's credentials and role flags.
	 */
	public static void connectToSession(
			HttpServletRequest request, String backendWebserviceURL, Cookies cookies) 
		throws ServletException, SOAPException, IOException {

		ServiceLocator.setWebserviceURL(request.getSession(), backendWebserviceURL);
		SessionHelper.setSessionIds(request, "", cookies);

		LicenseService myLicenseService = LicenseServiceLocator.locate(request);

		licenseService.set(myLicenseService);
		repositoryService.set(RepositoryServiceLocator.locate(request));
		queryService.set(QueryServiceLocator.locate(request));
		userService.set(UserServiceLocator.locate(request));
		
		HttpSession session = request.getSession();
		session.setAttribute("iolap.auth.user", EnvironmentHelper.getDefaultUser());
		session.setAttribute("iolap.auth.password", EnvironmentHelper.getDefaultPassword());
		session.setAttribute("iolap.isAdministrator", new Boolean(
				myLicenseService.isAdministrator()));
		session.setAttribute("iolap.isPowerUser", new Boolean(
				myLicenseService.isPowerUser()));
		session.setAttribute("iolap.isThinUser", new Boolean(
				myLicenseService.isThinUser()));
		session.setAttribute("iolap.isManager", new Boolean(
				myLicenseService.isManager()));
		
	}
	
	/*
	 * Perform password change.
	 */
	public void changePassword(String user, String newPassword)
			throws GWTException {
		// The backend password changes first. A crontab rewrite failure then surfaces as a
		// RuntimeException, which is shown and rethrown like any other error.
		try {
			getUserService().changePassword(newPassword);
			updateCrontabPassword(getRepositoryService(), user, newPassword);
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	/*
	 * Keep session alive
	 */
	public void keepAlive() throws GWTException {
		try {
			getQueryService().keepAlive();
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	/**
	 * Returns null, and the method below does nothing, so this service keeps no process tracking.
	 */
	protected String getProcessID() {
		return null;
	}

	protected void startProcess(int targetId, String key, HttpSession session, Thread thread) {
	}
	
	/**
	 * Returns the listener id that getNextLogEntries and removeLogListener take.
	 */
	public long createLogListener(int serverity, boolean global)
			throws GWTException {
		try {
			return getQueryService().createLogListener(serverity, global);
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	public void removeLogListener(long id) throws GWTException {
		try {
			getQueryService().destroyLogListener(id);
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}

	public LogEntry[] getNextLogEntries(long id) throws GWTException {
		try {
			return getQueryService().getLogEntries(id);
		} catch (Throwable t) {
			showError(t);
			throw reduceError(t);
		}
	}
	
	/**
	 * Returns without writing when the user is null or empty, the password is null, no crontab
	 * file exists, the crontab belongs to another user, or the password is unchanged. Otherwise it
	 * stores the crontab again with the new password. Any failure is wrapped in a
	 * RuntimeException.
	 */
	public static void updateCrontabPassword(RepositoryService repositoryService,
		String user, String newPassword) {
		
		try {
			if (user == null || user.length() == 0) {
				return;
			}
			if (newPassword == null) {
				return;
			}
			
			String filename = RepositoryServiceImpl.getCrontabFilename(user);
	
			byte[] data = repositoryService.loadResource(filename);
			if (data == null) {
				return;
			}
			
			CrontabType crontab = XMLHelper.unmarshal(data, CrontabType.class);
			
			if (!user.equals(crontab.getUser())) {
				return;
			}
			
			if (newPassword.equals(crontab.getPassword())) {
				return;
			}
			crontab.setPassword(newPassword);

			String xml = XMLHelper.marshalToString(crontab);
			repositoryService.storeResource(filename, xml.getBytes());			
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
		
	}	
	
}
