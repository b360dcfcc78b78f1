/*
 * Releases a resource lock in the repository. As with locking, admin rights on the cleaned path
 * are required and an IOlapError is thrown without them.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.process.IOlapProcess;

public class UnlockResourceImpl extends BasicWorkerImpl {
  private String _path;
  
  public UnlockResourceImpl(String path) {
    super("Unlock resource");
    _path = path;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    if (!canAdmin(process.getSession(), path))
      throw new IOlapError("Access denied");
    getCore().unlockResource(path);
  }
}
