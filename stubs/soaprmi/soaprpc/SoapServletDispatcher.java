// Stand-in for soaprmi (SoapRMI / XSOAP of Indiana University), which no Maven registry serves:
// only the members the project's ServiceServlet uses.
package soaprmi.soaprpc;

/**
 * Dispatcher of a servlet: serves the ports registered with it at the servlet's location.
 */
public class SoapServletDispatcher extends SoapDispatcher {

  private final String location;

  /**
   * @param location URL of the servlet (scheme, host, port, context and servlet path)
   */
  public SoapServletDispatcher(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }
}
