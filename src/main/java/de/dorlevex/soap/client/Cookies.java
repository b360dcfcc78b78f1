package de.dorlevex.soap.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cookie store
 */
public class Cookies implements Serializable {

  /** Serial version UID */
  private static final long serialVersionUID = 1224365717552061120L;
  
  /** Cookie name to value mapping */
  private Map<String,String> cookies = new HashMap<String,String>();
  
  /** Cookie name to path mapping */
  private Map<String, String> paths = new HashMap<String, String>();
  
  /** Cookie name to domain mapping */
  private Map<String, String> domains = new HashMap<String, String>();
  
  /**
   * Get cookie names
   * @return Cookie names
   */
  public Set<String> getNames() {
    // Names come from the value map only. The returned set is the live key view of that map.
    return cookies.keySet();
  }
  
  /**
   * Get cookie value
   * @param name Cookie name
   * @return Cookie value
   */
  public String getValue(String name) {
    return cookies.get(name);
  }
  
  /**
   * Get cookie path
   * @param name Cookie name
   * @return Cookie path
   */
  public String getPath(String name) {
    // Returns null when no path was set. The HTTP client then uses the context root instead.
    return paths.get(name);
  }
  
  /**
   * Get cookie domain
   * @param name Cookie name
   * @return Cookie domain
   */
  public String getDomain(String name) {
    return domains.get(name);
  }
  
  /**
   * Set cookie attributes
   * @param name Cookie name
   * @param value Cookie value
   * @param domain Cookie domain
   * @param path Cookie path
   */
  public void set(String name, String value, String domain, String path) {
    cookies.put(name, value);
    // A null path or domain keeps any entry stored earlier under this name, so setting a cookie
    // again without them leaves the old path and domain.
    if (path != null) {
      paths.put(name, path);
    }
    if (domain != null) {
      domains.put(name, domain);
    }
  }
}
