/*
 * Stores string data in the session and returns a generated path that points to it. That path can
 * later be read through the "tmp~" branch of LoadResourceImpl, once, or checked through
 * ResourceExistsImpl.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.Session;

public class SetTemporaryResourceImpl extends BasicWorkerImpl {
  private String data;
  private String extension;
  private String path;
  
  public SetTemporaryResourceImpl(String data, String extesion) {
    super("Set temporary resource");
    this.data = data;
    this.extension = extesion;
  }
  
  public void perform(IOlapProcess process) throws Throwable {
    // For example, extension "xml" at millisecond value 1000 gives "tmp~1000.xml".
    path = "tmp~" + System.currentTimeMillis() + "." + extension;
    
    path = cleanPath(path);
    Session session = process.getSession();
    // The key uses the cleaned path, which is the form the readers also clean to before lookup.
    session.setAttribute("iolap.tempResource." + path, data);
  }
  
  /**
   * @return the path
   */
  public String getResult() {
    return path;
  }
}
