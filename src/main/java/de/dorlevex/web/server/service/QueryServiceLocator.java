/*
 * Supplies QueryService clients in two ways: per user, cached in the HTTP session under a key made
 * from the web service URL, or per call with the default account when no request is available.
 * Both paths go through create, which applies proxy settings before building the client.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;
import de.dorlevex.ws.clients.QueryServiceImpl;
import de.dorlevex.ws.interfaces.QueryService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class QueryServiceLocator extends ServiceLocator {
	public static QueryService locate(HttpServletRequest request) throws ServletException {
		return locate(request, false);
	}

	/**
	 * Reuses the client cached for this session and URL unless force is set; a new client takes
	 * the session's cookies and credentials and replaces the cached one.
	 */
	public static QueryService locate(HttpServletRequest request, boolean force) throws ServletException {
		try {
			HttpSession session = request.getSession();
			String webserviceUrl = getWebserviceURL(request);
			String key = "iolap.queryService." + webserviceUrl;
			QueryService queryService = (QueryService) getTransientSessionAttribute(session, key);
			if (force || queryService == null) {
				queryService = create(webserviceUrl, SessionHelper.getCookies(session), EnvironmentHelper.getUserName(session),
						EnvironmentHelper.getPassword(session));
				setTransientSessionAttribute(session, key, queryService);
			}
			return queryService;
		} catch (SOAPException e) {
			// SOAP failures are wrapped without a stack trace; any other exception is printed
			// first, and both keep the cause.
			throw new ServletException(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		}
	}

	/**
	 * Has no session, so it uses the default account with no cookies and builds a new, uncached
	 * client each call.
	 */
	public static QueryService locate() throws ServletException {
		try {
			String webserviceUrl = getWebserviceURL();
			return create(webserviceUrl, null, EnvironmentHelper.getDefaultUser(), EnvironmentHelper.getDefaultPassword());
		} catch (SOAPException e) {
			throw new ServletException(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e.getMessage(), e);
		}
	}

	/**
	 * setProxy runs before every client construction; any failure is rethrown as a SOAPException
	 * that carries only the message.
	 */
	public static QueryService create(String webserviceUrl, Cookies cookies, String user, String password) throws SOAPException {
		try {
			setProxy();
			return new QueryServiceImpl(webserviceUrl, user, password, cookies);
		} catch (Exception e) {
			throw new SOAPException(e.getMessage());
		}
	}
}
