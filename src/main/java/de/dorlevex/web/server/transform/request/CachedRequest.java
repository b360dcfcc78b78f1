/*
 * Wraps a servlet request so its parameters can come from a query string that a QueryService
 * stores under a numeric id, passed as requestcache. createCacheFromQueryString stores a string
 * and returns the matching requestcache=id pair. The constructor reads that id, fetches the string
 * and parses it into parameters. getParameter prefers the live request and falls back to that map.
 * getParameterNames lists only cached names once a map exists.
 */
package de.dorlevex.web.server.transform.request;

import de.dorlevex.util.StringHelper;
import de.dorlevex.ws.interfaces.QueryService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CachedRequest extends HttpServletRequestWrapper implements GeoRequest {
	private static final String PARAM_NAME = "requestcache";
	protected Hashtable<String, String[]> parameters;

	public static String createCacheFromQueryString(QueryService queryService, String queryString) {
		try {
			// Any exception from the service is printed and yields null.
			return PARAM_NAME + '=' + queryService.cacheQueryString(queryString);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public CachedRequest(QueryService queryService, HttpServletRequest req) {
		super(req);
		String nr = req.getParameter(PARAM_NAME);
		if (nr != null) {
			try {
				// If parsing the id or the service call fails, parse is never reached, parameters
				// stays null and the wrapper answers like the plain request.
				long id = Long.parseLong(nr);
				String queryString = queryService.getCachedQueryString(id);
				parse(queryString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parse(String queryString) {
		parameters = new Hashtable<String, String[]>();
		String[] splittedQueryString = StringHelper.splitString(queryString, "&");
		for (int n = 0; n < splittedQueryString.length; n++) {
			// A piece without '=' maps to an empty array, which getParameter treats as absent, and
			// a repeated name keeps its last value. Example: a=1&b&a=x%20y gives a to "x y" and b
			// to an empty array.
			int index = splittedQueryString[n].indexOf('=');
			if (index == -1) {
				parameters.put(splittedQueryString[n], new String[0]);
			} else {
				String name = splittedQueryString[n].substring(0, index);

				String value = splittedQueryString[n].substring(index + 1);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				parameters.put(name, new String[] { value });

			}
		}
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		if (value != null) {
			return value;
		}
		if (parameters != null) {
			String[] values = parameters.get(name);
			if (values != null && values.length > 0) {
				return values[0];
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getParameterNames() {
		if (parameters != null) {
			return parameters.keys();
		}
		return super.getParameterNames();

	}
}
