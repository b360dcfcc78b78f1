/*
 * Reports whether a resource exists, looking in the session for paths containing "tmp~" and in the
 * repository otherwise. Unlike LoadResourceImpl it leaves the session attribute in place, so
 * checking does not use up a temporary resource.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

public class ResourceExistsImpl extends BasicWorkerImpl {
  private String _path;
  private boolean _result;

  public ResourceExistsImpl(String path) {
    super("Check resource for existance");
    _path = path;
  }

  public void perform(IOlapProcess process) throws Throwable {
    String path = cleanPath(_path);
    path = cleanPath(path);
    int idx = path.indexOf("tmp~");
    if (idx != -1) {
      // resource is a temporary one from the session
      path = path.substring(idx);
      // The key is built the same way the store and load workers build it.
      String data = (String) process.getSession().getAttribute("iolap.tempResource." + path);
      _result = (data != null);
    }
    else {
      _result = getCore().resourceExists(path);
    }
  }

  public boolean getResult() {
    return _result;
  }
}
