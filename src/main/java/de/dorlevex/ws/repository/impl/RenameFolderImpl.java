/*
 * Renames a repository folder. The session needs admin rights on both the old and the new cleaned
 * name, and an IOException "Access denied" is thrown otherwise.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class RenameFolderImpl extends BasicWorkerImpl {
  private String _oldFolderName;
  private String _newFolderName;
  
  public RenameFolderImpl(String oldFolderName, String newFolderName) {
    super("Rename folder");
    _oldFolderName = oldFolderName;
    _newFolderName = newFolderName;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String oldFolderName = cleanPath(_oldFolderName);
    String newFolderName = cleanPath(_newFolderName);
    if (!canAdmin(process.getSession(), oldFolderName))
      throw new IOException("Access denied");
    if (!canAdmin(process.getSession(), newFolderName))
      throw new IOException("Access denied");
    // Equal names are a no-op, but only after both access checks, so a user without rights still
    // gets an error.
    if (newFolderName.equals(oldFolderName)) {
      // ignore
      return;
    }
    getCore().renameFolder(oldFolderName, newFolderName);
  }
}
