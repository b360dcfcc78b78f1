/*
 * Renames a repository resource after checking admin rights on both cleaned paths. Unlike the
 * folder rename, equal names are still passed to the repository call.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class RenameResourceImpl extends BasicWorkerImpl {
  private String _oldName;
  private String _newName;
  
  public RenameResourceImpl(String oldName, String newName) {
    super("Rename resource");
    _oldName = oldName;
    _newName = newName;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String oldName = cleanPath(_oldName);
    String newName = cleanPath(_newName);
    if (!canAdmin(process.getSession(), oldName))
      throw new IOException("Access denied");
    if (!canAdmin(process.getSession(), newName))
      throw new IOException("Access denied");
    getCore().renameResource(oldName, newName);
  }
}
