/*
 * Sets and checks HTTP caching headers for resources whose modification time comes from the
 * repository service. checkModified answers conditional requests with 304, addCacheHeaders marks a
 * response cacheable for one year, and addNocacheHeaders forbids caching. A resource timestamp of
 * 0 falls back to the time this class was loaded.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.web.server.service.RepositoryServiceLocator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheControl {
  /**
   * 365 days in milliseconds, 31536000000; the L suffix makes the last multiplication long.
   */
  private static final long YEAR = 1000 * 60 * 60 * 24 * 365L;  // One year

  /**
   * Load time of the class, used as the modification time of resources whose timestamp is 0.
   */
  private static long systemStartup = System.currentTimeMillis();

  public static boolean checkModified(HttpServletRequest request, HttpServletResponse response, String path) {
    if (!isCachingAllowed(request)) {
      return false;
    }
    // Without an If-Modified-Since header the client has no copy to validate, so the full response
    // is needed.
    if (request.getHeader("if-modified-since") == null) {
      return false;
    }
    if (path != null) {
      try {
        long since = request.getDateHeader("if-modified-since");
        long timestamp = RepositoryServiceLocator.locate(request).getResourceTimestamp(path);
        if (timestamp == 0) {
          timestamp = systemStartup;
        }
        // Rounds down to whole seconds to match the header's precision: 1234567 ms becomes
        // 1234000, and a since value of 1234000 then counts as not modified.
        timestamp = timestamp / 1000 * 1000;
        if (since < timestamp) {
          return false;
        }
      } catch (Exception e) {
        // Do nothing
      }
    }
    // Reached when the path is null, the lookup failed, or since is at least the timestamp.
    // Returns true so the caller knows the 304 status is already set.
    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    return true;
  }

  /**
   * Returns false if client wants no caching.
   * @param request
   * @return
   */
  static boolean isCachingAllowed(HttpServletRequest request) {
    // Cache optimization
    String cacheControl = request.getHeader("Cache-Control");
    if ("no-cache".equalsIgnoreCase(cacheControl)) {
      return false;
    }
    // Cache optimization
    String pragma = request.getHeader("Pragma");
    if ("no-cache".equalsIgnoreCase(pragma)) {
      return false;
    }
    return true;
  }

  /**
   * Add common caching headers
   * @param response
   * @param path
   */
  public static void addCacheHeaders(HttpServletRequest request, HttpServletResponse response, String path) {
    Date now = new Date();
    // Cache optimization
    response.addHeader("Cache-Control", "max-age=" + YEAR / 1000);
    response.addHeader("Pragma", "cache");
    // Add some time properties
    response.addDateHeader("Expires", (now.getTime() + YEAR) / 1000 * 1000);
    if (path != null) {
      try {
        long timestamp = RepositoryServiceLocator.locate(request).getResourceTimestamp(path);
        if (timestamp == 0) {
          timestamp = systemStartup;
        }
        // Don't use milliseconds (browsers don't)
        timestamp = timestamp / 1000 * 1000;
        response.addDateHeader("Last-Modified", timestamp);
      } catch (Exception e) {
        // Leave Last-Modified unset
      }
    } else {
      // Without a path, the resource is dated one year back.
      response.addDateHeader("Last-Modified", (now.getTime() - YEAR) / 1000 * 1000);
    }
  }

  /**
   * Add common no-caching headers
   * @param response
   */
  public static void addNocacheHeaders(HttpServletRequest request, HttpServletResponse response, String path) {
    Date now = new Date();
    response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.addHeader("Pragma", "no-cache");
    // Add some time properties
    response.addDateHeader("Expires", now.getTime() - YEAR);
    response.addDateHeader("Last-Modified", (now.getTime() - YEAR) / 1000 * 1000);
    response.setDateHeader("Date", now.getTime());
  }
}
