/*
 * Supplies per-session LicenseService clients and tells whether a session already carries web
 * service cookies. Clients are cached as transient session attributes, one per web service URL.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;
import de.dorlevex.ws.clients.LicenseServiceImpl;
import de.dorlevex.ws.interfaces.LicenseService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LicenseServiceLocator extends ServiceLocator {
	/**
	 * True when the session holds cookies; an invalidated session makes SessionHelper throw
	 * IllegalStateException, and that case reads as no session.
	 */
	public static boolean hasSession(HttpSession session) throws ServletException {
		try {
			if (SessionHelper.getCookies(session) != null) {
				return true;
			}
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public static LicenseService locate(HttpServletRequest request) throws ServletException {
		return locate(request, false);
	}

	/**
	 * The cache key includes the URL, so clients for different services in one session do not
	 * overwrite each other; force replaces a cached client.
	 */
	public static LicenseService locate(HttpServletRequest request, boolean force) throws ServletException {
		try {
			HttpSession session = request.getSession();
			String webserviceUrl = getWebserviceURL(request);
			String key = "iolap.licenseService." + webserviceUrl;
			LicenseService licenseService = (LicenseService) getTransientSessionAttribute(session, key);
			if (force || licenseService == null) {
				// Unlike the other locators, the cookies here are taken from the request rather
				// than the session.
				licenseService = new LicenseServiceImpl(webserviceUrl, EnvironmentHelper.getUserName(session), EnvironmentHelper
						.getPassword(session), SessionHelper.getCookies(request));
				setTransientSessionAttribute(session, key, licenseService);
			}
			return licenseService;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception is wrapped in a ServletException that carries only its message.
			throw new ServletException(e.getMessage());
		}
	}
}
