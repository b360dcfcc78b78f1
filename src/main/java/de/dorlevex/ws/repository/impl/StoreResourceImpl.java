/*
 * Writes bytes to a repository path after cleaning it with both the worker's cleanPath and
 * FileUtils.cleanPath. Admin rights are checked on the final path; without them an IOlapError is
 * thrown and nothing is stored.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.file.FileUtils;

public class StoreResourceImpl extends BasicWorkerImpl {
  private String _path;
  private byte[] _data;
  
  public StoreResourceImpl(String path, byte[] data) {
    super("Store resource");
    _path = path;
    _data = data;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    path = FileUtils.cleanPath(path);
    if (!canAdmin(process.getSession(), path))
      throw new IOlapError("Access denied");
    getCore().storeResource(path, _data);
  }
}
