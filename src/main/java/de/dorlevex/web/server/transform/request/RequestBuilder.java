/*
 * Declares one method that maps a query string to a string.
 */
package de.dorlevex.web.server.transform.request;

public interface RequestBuilder {
	String buildRequest(String queryString);
}
