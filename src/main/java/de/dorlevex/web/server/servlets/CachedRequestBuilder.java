/*
 * Turns a query string into a cached request string through a query service that is located lazily
 * on first use.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.transform.request.CachedRequest;
import de.dorlevex.web.server.transform.request.RequestBuilder;
import de.dorlevex.ws.interfaces.QueryService;

import javax.servlet.ServletException;

public class CachedRequestBuilder implements RequestBuilder {
  private QueryService queryService;

  @Override
  public String buildRequest(String query) {
    if (queryService == null) {
      try {
        queryService = QueryServiceLocator.locate();
      } catch (ServletException e) {
        e.printStackTrace();
      }
    }
    return CachedRequest.createCacheFromQueryString(queryService, query);
  }
}
