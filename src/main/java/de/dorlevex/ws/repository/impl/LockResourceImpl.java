/*
 * Locks a repository resource for the session's user after checking admin rights on the cleaned
 * path. Without those rights an IOlapError is thrown before the repository is touched.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.process.IOlapProcess;

public class LockResourceImpl extends BasicWorkerImpl {
  private String _path;
  
  public LockResourceImpl(String path) {
    super("Lock resource");
    _path = path;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    if (!canAdmin(process.getSession(), path))
      throw new IOlapError("Access denied");
    getCore().lockResource(path, (process.getSession().getUser()));
  }  
}
