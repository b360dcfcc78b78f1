/*
 * Holds the servlet request, response and shortened user name per thread, so deeper code such as
 * BaseServiceImpl and EngineConfiguration.getCurrentUser can reach them without parameters. Each
 * setRequest on a thread should be followed by removeRequest on that thread.
 */
package de.dorlevex.ws;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThreadContext {
	
	private static ThreadLocal<HttpServletRequest> _request = new ThreadLocal<HttpServletRequest>(); 
	private static ThreadLocal<HttpServletResponse> _response = new ThreadLocal<HttpServletResponse>(); 
	private static ThreadLocal<String> _user = new ThreadLocal<String>(); 
	
	public static void setRequest(HttpServletRequest request, HttpServletResponse response) {
		// The user comes from request.getRemoteUser(), so request must not be null here.
		setRequest(request, response, request.getRemoteUser(), null);
	}
	
	public static void setRequest(HttpServletRequest request, HttpServletResponse response, String user, String[] roles) {
		_request.set(request);	
		_response.set(response);
		_user.set(reduceUser(user));
	}
	
	public static void removeRequest() {
		_request.remove();
		_response.remove();
		_user.remove();
	}
	
	public static HttpServletRequest getRequest() {
		return _request.get();
	}
	
	public static String getUser() {
		return reduceUser(_user.get());
	}

	/**
	 * Keeps only the text before the first space, so "u1 extra" becomes "u1". Null and space-free
	 * names come back unchanged, which makes the second call in getUser harmless.
	 */
	private static String reduceUser(String user) {
		if (user != null) {
			int i = user.indexOf(" ");
			if (i != -1)
				return user.substring(0, i);
		}
		return user;
	}
	
}
