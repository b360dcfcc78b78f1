/*
 * Reads deployment settings from the JNDI environment under java:comp/env and keeps found values
 * in one process-wide synchronized map shared by every typed getter. The public getters wrap
 * private string, boolean and integer lookups that catch lookup failures and return null, false or
 * 0 instead. As a result, a missing or wrongly typed entry mostly reads as unset rather than
 * throwing. cacheAll fills the map ahead of time, and the webservice URL is also held in its own
 * field once found.
 */
package de.dorlevex.web.server.util;

import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class EnvironmentHelper
	{
	/**
	 * Set once a non-blank value is found and never reset, so later changes to the entry are not
	 * seen.
	 */
	private static String _webserviceURL = null;
	/**
	 * Keyed by entry name and holding values of any type. Because the typed getters cast what they
	 * find, an entry cached as one type reads as unset through a getter for another type.
	 */
	private static Map<String, Object> _cache = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Looks up each known entry through getProperty so that later reads hit the cache. Missing
	 * entries are not stored and are looked up again on the next read.
	 */
	public static void cacheAll() throws ServletException
		{
		getProperty("defaultPassword");
		getProperty("defaultUser");
		getProperty("enableGuestLogin");
		getProperty("enableApplets");
		getProperty("webUrl");
		getProperty("webserviceDispatcher");
		getProperty("webserviceUrl");
		getProperty("enableUserAutomation");
		getProperty("serverName");
		getProperty("mailSessionName");
		getProperty("mailFrom");
		getProperty("repositoryPath");
		getProperty("keepAliveInterval");
		getProperty("workbenchContext");
		getProperty("fontFolder");
		getProperty("mobileHideNavigation");		
		getMailSession();
		}

	public static String getInternalWebUrl() throws ServletException
		{
		String webUrl = getStringProperty("webUrl");
		// A blank or missing entry is an error here, whereas most getters return null.
		if (webUrl == null || webUrl.trim().length() == 0)
			throw new ServletException("Unable to determine web-url (environment entry not set)");
		return webUrl;
		}

	public static String getWebserviceUrl() throws ServletException
		{
		if (_webserviceURL == null)
			{
			String webserviceUrl = getStringProperty("webserviceUrl");
			if (webserviceUrl == null || webserviceUrl.trim().length() == 0)
				throw new ServletException("Unable to find webservice-location");
			_webserviceURL = webserviceUrl;
			}
		return _webserviceURL;
		}

	public static String getWorkbenchContext() throws ServletException
		{
		return getStringProperty("workbenchContext");
		}

	public static String getDefaultUser() throws ServletException
		{
		return getStringProperty("defaultUser");
		}

	public static String getDefaultPassword() throws ServletException
		{
		return getStringProperty("defaultPassword");
		}

	public static boolean isGuestLoginEnabled() throws ServletException
		{
		return getBooleanProperty("enableGuestLogin").booleanValue();
		}

	public static boolean isUserAutomationEnabled() throws ServletException
		{
		return getBooleanProperty("enableUserAutomation").booleanValue();
		}

	public static boolean useApplets() throws ServletException
		{
		return getBooleanProperty("enableApplets").booleanValue();
		}

	public static String getDispatcherClassName() throws ServletException
		{
		return getStringProperty("webserviceDispatcher");
		}

	public static String getServerName() throws ServletException
		{
		return getStringProperty("serverName");
		}

	/**
	 * The mailSessionName entry names a second JNDI entry; anything found there that is not a
	 * javax.mail Session gives null.
	 */
	public static Session getMailSession() throws ServletException
		{
		String mailSessionName = getStringProperty("mailSessionName");
		if (mailSessionName == null)
			return null;
		
		Object session = getProperty(mailSessionName);		
		if (!(session instanceof Session))
			return null;

		return (Session)session;
		}

	public static Object getProperty(String name) throws ServletException
		{
		try
			{
			// A cached hit returns at once. On a miss, the java:comp/env/ prefix is stripped if
			// present and then added back, so both name forms look up the same entry, and the
			// value is stored under the stripped name.
			Object value = _cache.get(name);
			if (value != null)
				return value;
			
			if (name.startsWith("java:comp/env/"))
				name = name.substring("java:comp/env/".length());
			InitialContext ctx = new InitialContext();
			value = ctx.lookup("java:comp/env/" + name);
			if (value != null)
				_cache.put(name, value);
			return value;
			}
		catch (Exception e)
			{
			// Any failure, such as a missing entry, is printed and reported as null.
			e.printStackTrace();
			return null;
			}
		}

	public static String getUserName(HttpSession session) throws NamingException, ServletException
		{
		// Without a session or a stored user name, the configured default user is returned;
		// getPassword falls back the same way.
		if (session == null)
			return getDefaultUser();
		String userName = (String) session.getAttribute("iolap.auth.user");
		if (userName == null)
			return getDefaultUser();
		return userName;
		}

	public static String getPassword(HttpSession session) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException, NamingException, ServletException
		{
		if (session == null)
			return getDefaultPassword();

		String password = (String) session.getAttribute("iolap.auth.password");
		if (password == null)
			return getDefaultPassword();
		return password;
		}

	public static String getMailFrom() throws ServletException
		{
		return getTrimmedStringProperty("mailFrom");
		}

	public static int getKeepAliveInterval() throws ServletException
		{
		return getIntegerProperty("keepAliveInterval");
		}

	public static String getRepositorypath() throws ServletException
		{
		String path = getStringProperty("repositoryPath");
		// When the entry is blank, the path is asked from the repository service. If that fails,
		// the stack trace is printed and the blank or null entry value is returned.
		if (path == null || path.trim().length() == 0)
			try
				{
				RepositoryService rs = RepositoryServiceLocator.locate();
				path = rs.getRepositoryPath();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
		return path;
		}

	public static String getFontFolder()
		{
		try
			{
			String folder = getStringProperty("fontFolder");
			if (folder == null || folder.trim().length() == 0)
				return null;
			return folder;
			}
		catch (ServletException e)
			{
			System.out.println("Unable to set font folder");
			return null;
			}
		}

	public static String getMobileWidth()
		{
		try
			{
			String value = getStringProperty("mobileWidth");
			// Falls back to device-width, just as getMobileMaxScale falls back to 1.0, so neither
			// returns null.
			return value != null ? value : "device-width";
			}
		catch (Exception e)
			{
			return "device-width";
			}
		}
	
	public static String getMobileMaxScale()
		{
		try
			{
			String value = getStringProperty("mobileMaxScale");
			return value != null ? value : "1.0";
			}
		catch (Exception e)
			{
			return "1.0";
			}
		}

	public static boolean getMobileHideNavigation()
		{
		try
			{
			// If the lookup yields a null Boolean, unboxing it throws, and the catch turns that
			// into false.
			return getBooleanProperty("mobileHideNavigation");
			}
		catch (Exception e)
			{
			return false;
			}
		}
	
	private static String getStringProperty(String name) throws ServletException
		{
		try
			{
			// A cached null counts as a miss, so an entry bound to null is looked up again on
			// every call. A value of another type fails the cast and gives null.
			String value = (String) _cache.get(name);
			if (value != null)
				return value;

			InitialContext ctx = new InitialContext();
			Context envContext = (Context) ctx.lookup("java:comp/env");
			value = (String) envContext.lookup(name);
			_cache.put(name, value);
			return value;
			}
		catch (Exception e)
			{
			return null;
			}
		}

	private static String getTrimmedStringProperty(String name) throws ServletException
		{
		// Whitespace-only values count as unset; for example, "  " gives null and " x " gives "x".
		String value = getStringProperty(name);
		if (value == null)
			return null;
		value = value.trim();
		if (value.length() == 0)
			return null;
		return value;
		}

	private static Boolean getBooleanProperty(String name) throws ServletException
		{
		try
			{
			Boolean value = (Boolean) _cache.get(name);
			if (value != null)
				return value;

			InitialContext ctx = new InitialContext();
			Context envContext = (Context) ctx.lookup("java:comp/env");
			value = (Boolean) envContext.lookup(name);
			_cache.put(name, value);
			return value;
			}
		catch (Exception e)
			{
			// Any failure, including a missing entry or a non-Boolean value, reads as false.
			return Boolean.FALSE;
			}
		}

	private static int getIntegerProperty(String name) throws ServletException
		{
		try
			{
			Integer value = (Integer) _cache.get(name);
			if (value != null)
				return value.intValue();

			InitialContext ctx = new InitialContext();
			Context envContext = (Context) ctx.lookup("java:comp/env");
			value = (Integer) envContext.lookup(name);
			_cache.put(name, value);
			return value.intValue();
			}
		catch (Exception e)
			{
			// Missing or non-Integer entries read as 0; for example, keepAliveInterval returns 0
			// when it is not configured.
			return 0;
			}
		}
	}
