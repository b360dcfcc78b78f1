/*
 * Ends the remote license session when this object is removed from an HTTP session, which includes
 * the session expiring or being invalidated. It keeps the URL, credentials and cookies it needs,
 * since at that point the request-based locators can no longer be used.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.ws.clients.LicenseServiceImpl;
import de.dorlevex.ws.interfaces.LicenseService;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Serializable so a session holding it can be persisted or moved between servers together with its
 * stored fields.
 */
public class LogoutListener implements HttpSessionBindingListener, Serializable {
	private String user;
	private String password;
	private String webserviceUrl;
	private Cookies cookies;

	public LogoutListener(String webserviceUrl, Cookies cookies, String user, String password) {
		this.webserviceUrl = webserviceUrl;
		this.cookies = cookies;
		this.user = user;
		this.password = password;
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * Builds a fresh client from the stored values rather than a cached one; any failure is
	 * printed and swallowed so unbinding goes on.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		try {
			LicenseService licenseService = new LicenseServiceImpl(webserviceUrl, user, password, cookies);
			licenseService.endSession();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
