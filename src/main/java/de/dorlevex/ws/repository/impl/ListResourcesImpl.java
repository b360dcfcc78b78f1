/*
 * Lists the resources in a repository folder. When an access level is given, it keeps only the
 * resources the session may use at that level, checking each one with a cache shared across the
 * call. getResult returns null until perform has run.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.repository.AccessManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListResourcesImpl extends BasicWorkerImpl {
  private String _path;
  private String _access;
  private String[] _result;
  
  public ListResourcesImpl(String path, String access) {
    super("List resources");
    _path = path;
    _access = access;
  }  
  
  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    // This is returned unfiltered when no access level was requested.
    _result = getCore().listResources(path, null);
    
    if (_access == null) {
      // no access required
      return;
    }
    Map<String, AccessManager> cache = new HashMap<String, AccessManager>();
    List<String> result = new ArrayList<String>();
    for (int n=0; n<_result.length; n++) {
      if (checkAccess(process.getSession(), _access, cache, _result[n])) {
        result.add(_result[n]);
      }
    } 
    // An empty listing, or one with no permitted entries, gives an empty array rather than null.
    _result = result.toArray(new String[0]);
  }
  
  public String[] getResult() {
    return _result;
  }
}
