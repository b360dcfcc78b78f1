/*
 * Chooses a webservice URL for a request or a URL path with the given credentials, and tells
 * whether the choice may be kept in the session.
 */
package de.dorlevex.web.server.service;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface WebserviceDispatcher {
  String getWebserviceURLByPath(String path, String user, String password) throws ServletException;

  String getWebserviceURL(HttpServletRequest request, String user, String password) throws ServletException;

  boolean isSticky() throws ServletException;
}
