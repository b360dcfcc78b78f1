/*
 * Serves the portal's HTML pages and resources for GET requests. It first may attach the request
 * to a session passed through COOKIE_ parameters, then stores the __hidePortal and __hideToolbar
 * flags in the HTTP session and sets cache headers. The body comes either from a temporary file
 * read once (paths starting with /~) or from the ResourceLoader. When no resource exists it
 * redirects to index.html if a matching .query or .result file exists, and otherwise answers 404.
 * The index page gets its ${...} placeholders filled for each request and is never cached.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.StringHelper;
import de.dorlevex.util.TempFileHelper;
import de.dorlevex.web.server.PortalServiceImpl;
import de.dorlevex.web.server.service.ResourceLoader;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.web.server.util.SessionHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class HtmlServlet extends BasicServlet
	{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
		try
			{
			// Attach to an existing session if its cookies are passed as parameters
			if (connectToSession(request, response))
				return;
				
			// Each flag is only ever set to TRUE here and never cleared, so once stored it lasts
			// for the whole HTTP session; any value other than exactly "true" leaves the session
			// untouched.
			boolean hidePortal = "true".equals(request.getParameter("__hidePortal"));
			if (hidePortal)
				request.getSession().setAttribute("iolap.hidePortal", Boolean.TRUE);

			boolean hidePortalPermanent = "true".equals(request.getParameter("__hidePortalPermanent"));
			if (hidePortalPermanent)
				{
				// The permanent variant also sets the plain hide flag, so code that checks only
				// iolap.hidePortal sees it too.
				request.getSession().setAttribute("iolap.hidePortal", Boolean.TRUE);
				request.getSession().setAttribute("iolap.hidePortalPermanent", Boolean.TRUE);
				}

			boolean hideToolbar = "true".equals(request.getParameter("__hideToolbar"));
			if (hideToolbar)
				request.getSession().setAttribute("iolap.hideToolbar", Boolean.TRUE);

			String path = request.getServletPath();

			// Add cache headers, the index page is never cached
			if (!path.equals("/") && !path.equalsIgnoreCase("/index.html"))
				{
				if (path.indexOf(".nocache.") != -1)
					CacheControl.addNocacheHeaders(request, response, path);
				else if (CacheControl.checkModified(request, response, path))
					return;
				else
					CacheControl.addCacheHeaders(request, response, path);
				}
			else
				CacheControl.addNocacheHeaders(request, response, path);
			byte[] data = null;

			// The charset is only sent for temporary files
			String charset = "; charset=iso-8859-1";
			// A path such as /~report.html reads <temp folder>/report.html. The file is deleted
			// after reading, so a repeated request finds no file and ends in a ServletException.
			if (path.startsWith("/~"))
				{
				String fileName = path.substring(2);
				File file = new File(TempFileHelper.getTempFolder().getAbsolutePath() + "/" + fileName);
				// Canonical paths are compared, so a name such as /~../x.html, which resolves
				// outside the temp folder, gets 404 instead of being read.
				if (!isInFolder(TempFileHelper.getTempFolder(), file))
					{
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
					}
				data = FileUtils.readFileToByteArray(file);
				// Always delete file after reading it
				if (!file.delete())
					log("Unable to delete temporary file " + file);
				}
			else
				{
				// A null result means the resource does not exist. The same path is then tried
				// with the .query and .result extensions before answering 404.
				data = ResourceLoader.getSingleton().loadResource(request, path);
				if (data == null)
					{
					// Check if a query file exists
					if (forwardToQuery(request, response, path, "query"))
						return;
					// Check if a result file exists
					if (forwardToQuery(request, response, path, "result"))
						return;
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
					}
				// Repository resources are sent as plain text/html with no charset.
				charset = "";
				}

			// Only the exact path /index.html is filled in. Request parameters override the
			// session locale and the configured mobile settings, and every value passes through
			// toReplacement before substitution.
			if (path.equals("/index.html"))
				{
				String locale = request.getParameter("__lang");
				if (locale == null)
					locale = SessionHelper.getLocale(request).getLanguage();
				
				String mobileWidth =request.getParameter("__mobilewidth");
				if (mobileWidth == null)
					{
					mobileWidth = EnvironmentHelper.getMobileWidth();
					if (mobileWidth == null)
						mobileWidth = "device-width";
					}
				
				String maxMobileScale = request.getParameter("__maxmobilescale");
				if (maxMobileScale == null)
					maxMobileScale = EnvironmentHelper.getMobileMaxScale();
				
				// The bytes go to a String and back using the platform default charset, while
				// ${encoding} is always replaced with iso-8859-1.
				String html = new String(data);
				html = html.replaceAll("\\$\\{locale\\}", toReplacement(locale));
				html = html.replaceAll("\\$\\{encoding\\}", "iso-8859-1");
				html = html.replaceAll("\\$\\{mobilewidth\\}", toReplacement(mobileWidth));
				html = html.replaceAll("\\$\\{maxmobilescale\\}", toReplacement(maxMobileScale));
				data = html.getBytes();
				}

			response.setContentType("text/html" + charset);
			send(request, response, data);
			}
		catch (SocketException x)
			{
			// Swallow - Client already disconnected
			}
		catch (Throwable x)
			{
			// Any other failure, including a missing temp file, reaches the container as a
			// ServletException.
			throw new ServletException(x);
			}
		}

	// Checks whether a file lies somewhere below the given folder
	private static boolean isInFolder(File folder, File file) throws IOException
		{
		// Walks up from the file's canonical parent, so the file must lie strictly below the
		// folder, at any depth. For example, with folder /tmp and file /tmp/a/b.html the walk
		// visits /tmp/a and then /tmp and returns true.
		File base = folder.getCanonicalFile();
		for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile())
			if (f.equals(base))
				return true;
		return false;
		}

	// HTML-escapes a value and makes it safe as a regex replacement
	private static String toReplacement(String value)
		{
		if (value == null)
			return null;
		// & is replaced first so the entities added afterwards are not escaped twice; for example,
		// a<b becomes a&lt;b. quoteReplacement then escapes $ and \ so that replaceAll inserts the
		// value literally.
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
		return Matcher.quoteReplacement(escaped);
		}

	// True if url is one of the configured webservice URLs (pattern brackets stripped, as RoundRobbinDispatcher does)
	private static boolean isConfiguredWebserviceUrl(String url) throws ServletException
		{
		String[] urls = StringHelper.splitString(EnvironmentHelper.getWebserviceUrl());
		for (int n = 0; n < urls.length; n++)
			{
			String configured = urls[n];
			int index = configured.indexOf('[');
			if (index != -1)
				configured = configured.substring(0, index);
			if (configured.trim().equals(url))
				return true;
			}
		return false;
		}

	private boolean connectToSession(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			SOAPException, MalformedURLException, IOException
		{
		// The __webServiceURL parameter is used only when it equals one of the configured URLs;
		// otherwise the configured value is used.
		String webServiceURL = request.getParameter("__webServiceURL");
		if (webServiceURL == null || !isConfiguredWebserviceUrl(webServiceURL))
			webServiceURL = EnvironmentHelper.getWebserviceUrl();

		Cookies cookies = new Cookies();

		boolean hasSession = false;
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements())
			{
			String name = e.nextElement();
			// Each COOKIE_<name> parameter becomes a cookie called <name>; for example,
			// COOKIE_JSESSIONID=abc sets JSESSIONID to abc. A session is joined only when a
			// JSESSIONID cookie (in any case) is among them.
			if (name.startsWith("COOKIE_"))
				{
				String cookieName = name.substring(7);
				String value = request.getParameter(name);
				cookies.set(cookieName, value, null, null);
				if ("JSESSIONID".equalsIgnoreCase(cookieName))
					hasSession = true;
				}
			}

		if (hasSession && webServiceURL != null)
			{
			// Make sure the session is valid
			PortalServiceImpl.connectToSession(request, webServiceURL, cookies);

			String lang = request.getParameter("__lang");
			if (lang != null)
				{
				// __lang is stored as a Locale in the HTTP session only when a session was joined.
				Locale locale = new Locale(lang);
				request.getSession().setAttribute("iolap.locale", locale);
				}
			}
		// Returns false on every path, so doGet always goes on to serve the requested file after
		// any session attach.
		return false;
		}

	private boolean forwardToQuery(HttpServletRequest request, HttpServletResponse response, String path, String extension)
			throws IOException, NamingException, ServletException, SOAPException
		{
		// The last extension is replaced, so /reports/sales.html becomes /reports/sales.query. A
		// path without a dot is checked unchanged.
		int index = path.lastIndexOf('.');
		if (index != -1)
			{
			path = path.substring(0, index);
			path = path + "." + extension;
			}
		if (!ResourceLoader.getSingleton().resourceExists(request, path))
			return false;

		// The redirect carries the found path as __path and the raw query string as __queryString.
		// It then adds each request parameter again under its own name, with its URL-encoded first
		// value.
		String url = request.getContextPath() + "/index.html?__path=" + URLEncoder.encode(path, "UTF8");
		if (request != null)
			{
			String queryString = request.getQueryString();
			if (queryString != null)
				url += "&__queryString=" + URLEncoder.encode(queryString, "UTF8");
			Enumeration<?> e = request.getParameterNames();
			while (e.hasMoreElements())
				{
				String p = (String) e.nextElement();
				String v = request.getParameter(p);
				url += "&" + p + "=" + URLEncoder.encode(v, "UTF8");
				}
			}
		response.addHeader("Location", url);
		// 303 See Other makes the browser fetch index.html with GET.
		response.setStatus(HttpServletResponse.SC_SEE_OTHER);

		return true;
		}
	}
