/*
 * Picks which configured webservice URL a request is sent to. The constructor reads the URL list
 * from the environment and splits off an optional bracketed list of path patterns for each entry.
 * getWebserviceURLByPath then probes every eligible URL for its process count and rotates among
 * the URLs with the fewest processes. A URL whose probe fails is kept out for one minute in a
 * shared map, which is purged at the start of each lookup. The _next counter is shared across all
 * calls, so the rotation runs across requests instead of restarting each time.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.util.StringHelper;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.ws.interfaces.QueryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class RoundRobbinDispatcher implements WebserviceDispatcher {
  /**
   * Base URLs with any bracket suffix cut off; index n pairs with _patterns[n].
   */
  private String[]                    _webserviceUrls;
  private String[][]                  _patterns;
  /**
   * Cleared as soon as any entry carries a bracketed pattern list.
   */
  private boolean                     _isSticky   = true;
  private int                         _next       = 0;

  /**
   * One minute in milliseconds: 1000 * 60 = 60000.
   */
  private static final long           TIMEOUT_UNUSABLE = 1000 * 60;
  /**
   * Maps a URL to the time its probe last failed; entries older than TIMEOUT_UNUSABLE are dropped
   * on the next lookup.
   */
  private Map<String,Long>            unusableURls     = Collections.synchronizedMap(new HashMap<String,Long>());

  public RoundRobbinDispatcher() throws ServletException {
    // Round robbin
    String webserviceURL = EnvironmentHelper.getWebserviceUrl();
    _webserviceUrls = StringHelper.splitString(webserviceURL);
    if (_webserviceUrls == null || _webserviceUrls.length == 0) {
      throw new ServletException("Invalid environment setting 'webserviceUrl'");
    }
    _patterns = new String[_webserviceUrls.length][];
    for (int n = 0; n < _webserviceUrls.length; n++) {
      // An entry such as host[/a*;!/a/b*] yields the base URL host and the patterns /a* and
      // !/a/b*. An entry without '[' gets the single pattern *, which matches every path.
      int index = _webserviceUrls[n].indexOf("[");
      if (index == -1) {
        _patterns[n] = new String[]{ "*" };
      } else {
        int index2 = _webserviceUrls[n].indexOf("]");
        _patterns[n] = StringHelper.splitString(_webserviceUrls[n].substring(index + 1, index2), ";");
        _webserviceUrls[n] = _webserviceUrls[n].substring(0, index);
        _isSticky = false;
      }
      StringBuffer buffer = new StringBuffer();
      for (int p = 0; p < _patterns[n].length; p++) {
        if (p > 0) {
          buffer.append(",");
        }
        buffer.append(_patterns[n][p]);
      }
      System.out.println("Registered " + _webserviceUrls[n] + " with URL-patterns '" + buffer.toString() + "'");
      System.out.println(_isSticky ? "Using sticky sessions" : "Using floating sessions");
    }
  }

  /**
   * @return the isSticky
   */
  public boolean isSticky() throws ServletException {
    // True when exactly one URL is configured or no entry has path patterns.
    if (_isSticky || _webserviceUrls.length == 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns the webservice-URL for the argument servlet request.
   * @param request
   * @return
   * @throws ServletException
   */
  public String getWebserviceURL(HttpServletRequest request, String user, String password) throws ServletException {
    String url = null;
    if (request != null) {
      url = request.getRequestURI();
    }
    return getWebserviceURLByPath(url, user, password);
  }

  /**
   * Returns the webservice-URL for the argument URL-path.
   * @param url
   * @return
   * @throws ServletException
   */
  public String getWebserviceURLByPath(String url, String user, String password) throws ServletException {
    // Purges in two passes, collecting keys first and removing them afterwards, so the map is not
    // changed while its iterator is open.
    long minTimestamp = System.currentTimeMillis() - TIMEOUT_UNUSABLE;
    Set<String> usableURLs = new HashSet<String>();
    for (Iterator<Map.Entry<String,Long>> i = unusableURls.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String,Long> entry = i.next();
      Long timestamp = entry.getValue();
      if (timestamp < minTimestamp) {
        usableURLs.add(entry.getKey());
      }
    }
    for (Iterator<String> i = usableURLs.iterator(); i.hasNext();) {
      String u = i.next();
      unusableURls.remove(u);
    }
    
    if (_webserviceUrls.length == 0) {
      throw new ServletException("No webservice defined");
    } else if (_webserviceUrls.length == 1) {
      return _webserviceUrls[0];
    } else {
      // Groups the eligible URLs by their current process count.
      Map<Integer,List<String>> webserviceUrls = new HashMap<Integer,List<String>>();
      int minimalProcesses = Integer.MAX_VALUE;
      for (int n = 0; n < _webserviceUrls.length; n++) {
        String webserviceUrl = _webserviceUrls[n];
        // A null path, as from a lookup without a request, skips the pattern check, so every URL
        // not marked unusable is eligible.
        if (!unusableURls.containsKey(webserviceUrl) && (url == null || checkPatterns(_patterns[n], url))) {
          try {
            QueryService qs = QueryServiceLocator.create(webserviceUrl, null, user, password);
            int sessionCount = qs.countProcesses();
            minimalProcesses = Math.min(minimalProcesses, sessionCount);
            List<String> webserviceList = webserviceUrls.get(new Integer(sessionCount));
            if (webserviceList == null) {
              webserviceList = new ArrayList<String>();
              webserviceUrls.put(new Integer(sessionCount), webserviceList);
            }
            webserviceList.add(webserviceUrl);
          } catch (Throwable e) {
            System.out.println("Unable to connect webservice-URL " + webserviceUrl);
            unusableURls.put(webserviceUrl, new Long(System.currentTimeMillis()));
          }
        }
      }
      // Empty when every URL was either marked unusable or rejected by its patterns.
      if (webserviceUrls.size() == 0) {
        throw new ServletException("No webservice available");
      } else {
        // Example: counts A=3, B=1 and C=1 give the list [B, C] for count 1. With _next at 5, 5 %
        // 2 = 1 selects C, and _next becomes 6.
        List<String> webservices = webserviceUrls.get(new Integer(minimalProcesses));
        String webserviceUrl = webservices.get(_next % webservices.size());
        _next++;
        return webserviceUrl;
      }
    }
  }

  /**
   * @param pathPatterns
   * @param urlPath
   * @return
   */
  private boolean checkPatterns(String[] pathPatterns, String urlPath) {
    // All patterns must agree: every plain pattern has to match and no pattern prefixed with '!'
    // may match. For example, {"*", "!/admin*"} rejects any path that /admin* matches.
    for (int n = 0; n < pathPatterns.length; n++) {
      if (pathPatterns[n].startsWith("!")) {
        if (StringHelper.compareWithWildcards(pathPatterns[n].substring(1), urlPath)) {
          return false;
        }
      } else {
        if (!StringHelper.compareWithWildcards(pathPatterns[n], urlPath)) {
          return false;
        }
      }
    }
    return true;
  }

}
