/*
 * Supplies RepositoryService clients: per user, cached in the HTTP session under a key that
 * includes the web service URL, or per call with the default account. Both paths go through
 * create, which applies proxy settings first.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;
import de.dorlevex.ws.clients.RepositoryServiceImpl;
import de.dorlevex.ws.interfaces.RepositoryService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RepositoryServiceLocator extends ServiceLocator {
	public static RepositoryService locate(HttpServletRequest request) throws ServletException {
		return locate(request, false);
	}

	/**
	 * force or a missing cache entry builds a client from the session's credentials and cookies
	 * and stores it; every failure becomes a ServletException with the cause kept.
	 */
	public static RepositoryService locate(HttpServletRequest request, boolean force) throws ServletException {
		try {
			HttpSession session = request.getSession();
			String webserviceUrl = getWebserviceURL(request);
			String key = "iolap.repositoryService." + webserviceUrl;
			RepositoryService repositoryService = (RepositoryService) getTransientSessionAttribute(session, key);
			if (force || repositoryService == null) {
				String user = EnvironmentHelper.getUserName(session);
				String password = EnvironmentHelper.getPassword(session);
				repositoryService = create(webserviceUrl, SessionHelper.getCookies(session), user, password);
				setTransientSessionAttribute(session, key, repositoryService);
			}
			return repositoryService;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	/**
	 * Without a request there are no cookies or session cache, so each call builds a new client
	 * with the default user and password.
	 */
	public static RepositoryService locate() throws ServletException {
		try {
			String webserviceUrl = getWebserviceURL();
			return create(webserviceUrl, null, EnvironmentHelper.getDefaultUser(), EnvironmentHelper.getDefaultPassword());
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
	/**
	 * Unlike the query locator, failures here surface directly as ServletException rather than
	 * SOAPException.
	 */
	public static RepositoryService create(String webserviceUrl, Cookies cookies, String user, String password) throws ServletException {
		try {
			setProxy();
			return new RepositoryServiceImpl(webserviceUrl, user, password, cookies);
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
}
