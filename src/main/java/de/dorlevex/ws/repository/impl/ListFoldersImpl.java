/*
 * Lists the subfolders of a repository folder and, when an access level is given, keeps only those
 * the session may use. A folder passes if the session holds that access on some resource anywhere
 * beneath it, or, for "admin", on the folder itself. perform fills the array that getResult
 * returns, so perform must run first. One AccessManager cache is shared by every check within a
 * single call.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.Session;
import de.dorlevex.server.repository.AccessManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListFoldersImpl extends BasicWorkerImpl {
  private String folder;
  private String access;
  private String[] result;

  public ListFoldersImpl(String folder, String access) {
    super("List folders");
    this.folder = folder;
    this.access = access;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String folder = cleanPath(this.folder);
    
    // This unfiltered listing is returned as is when no access level was requested, and then it
    // still includes names starting with a dot.
    result = getCore().listFolders(folder, null);

    if (this.access == null) {
      // no access required
      return;
    }
    // The cache lives for this call only and is handed down through every recursive check, so
    // repeated lookups for the same path can reuse it.
    Map<String, AccessManager> cache = new HashMap<String, AccessManager>();
    List<String> resultList = new ArrayList<String>();
    if (this.access != null) {
      for (int n=0; n<result.length; n++) {
        String folder1 = result[n];
        // Dot-prefixed folders are dropped only on this filtered path.
        if (folder1.startsWith(".")) {
         continue; 
        }
        if (checkSubAccess(process.getSession(), access, folder1, cache)) {
          resultList.add(folder1);
        }
      }
    }
    result = resultList.toArray(new String[0]);
  }
  
  /**
   * Depth-first search that returns true at the first accessible hit; a folder tree holding no
   * accessible files yields false.
   */
  private boolean checkSubAccess(Session session, String access, String folder, Map<String, AccessManager> cache) throws Exception {
    if ("admin".equals(access)) {
      // with admin access it is irrelevant if there are files
      // somewhere below
      if (checkAccess(session, access, cache, folder, folder +"/"))        
        return true;
    }
    
    // Any single accessible resource directly in this folder is enough.
    String[] files = getCore().listResources(folder, null);
    for (String file : files) {
      if (checkAccess(session, access, cache, file)) {
        return true;
      }
    }
    // Otherwise each subfolder is searched the same way, sharing the same cache.
    String[] folders = getCore().listFolders(folder, null);
    for (String subFolder : folders) {
      if (checkSubAccess(session, access, subFolder, cache))
        return true;
    }
    return false;
  }


  public String[] getResult() {
    return result;
  }
}
