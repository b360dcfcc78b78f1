/*
 * Loads a resource's bytes from the repository, or from a session attribute for paths containing
 * "tmp~". That attribute is the one SetTemporaryResourceImpl stores under "iolap.tempResource."
 * plus the path from "tmp~" onward.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

public class LoadResourceImpl extends BasicWorkerImpl {
  private String _path;
  private byte[] _result;
  
  public LoadResourceImpl(String path) {
    super("Load resource");
    _path = path;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    int idx = path.indexOf("tmp~");
    if (idx != -1) {
      // resource is a temporary one from the session
      path = path.substring(idx);
      String key = "iolap.tempResource." + path;
      String data = (String) process.getSession().getAttribute(key);
      // The attribute is removed on read, so a temporary resource loads once; a second load finds
      // nothing and leaves the result null.
      process.getSession().removeAttribute(key);
      if (data != null) {
        _result = data.getBytes();
      }
    }
    else {
      _result = getCore().loadResource(path);
    }
  }
  
  public byte[] getResult() {
    return _result;
  }
}
