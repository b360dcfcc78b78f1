// Stand-in for soaprmi (SoapRMI / XSOAP of Indiana University), which no Maven registry serves:
// only the members the project's ServiceServlet uses.
package soaprmi.port;

/**
 * A service published under a name: the remote interface and the object that implements it.
 */
public class Port {

  private final String name;
  private final Class<?> portInterface;
  private final Object implementation;

  public Port(String name, Class<?> portInterface, Object implementation) {
    if (name == null || portInterface == null || implementation == null) {
      throw new IllegalArgumentException("port needs a name, an interface and an implementation");
    }
    if (!portInterface.isInterface()) {
      throw new IllegalArgumentException(portInterface.getName() + " is not an interface");
    }
    this.name = name;
    this.portInterface = portInterface;
    this.implementation = implementation;
  }

  public String getName() {
    return name;
  }

  public Class<?> getPortInterface() {
    return portInterface;
  }

  public Object getImplementation() {
    return implementation;
  }

  @Override
  public String toString() {
    return "Port " + name + " (" + portInterface.getName() + ")";
  }
}
