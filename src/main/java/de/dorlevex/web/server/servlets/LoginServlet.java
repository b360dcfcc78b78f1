/*
 * Logs a user in from a form post. The j_username and j_password parameters start a portal session
 * through PortalServiceImpl, then the browser is sent with a 303 to index.html, carrying the
 * optional target parameter as __path. Any failure is rethrown as a ServletException.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.web.server.PortalServiceImpl;

import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet
	{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException
		{
		try
			{
			String user = request.getParameter("j_username");
			String password = request.getParameter("j_password");
			String target = request.getParameter("target");

			PortalServiceImpl.startSession(request, user, password, false);
			// For example, target=/a b yields index.html?__path=%2Fa+b. The relative Location
			// resolves against this servlet's own URL.
			response.addHeader("Location", target == null ? "index.html" : "index.html?__path=" + URLEncoder.encode(target, "UTF8"));
			response.setStatus(HttpServletResponse.SC_SEE_OTHER);
			}
		catch (Throwable x)
			{
			throw new ServletException(x);
			}
		}
	}
