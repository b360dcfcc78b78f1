// Stand-in for soaprmi (SoapRMI / XSOAP of Indiana University), which no Maven registry serves:
// only the members the project's ServiceServlet uses.
package soaprmi.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import soaprmi.port.Port;
import soaprmi.soaprpc.SoapDispatcher;

/**
 * Registry of dispatchers and the ports they serve: every port created here is served by every
 * dispatcher added here (before or after the port).
 */
public class Services {

  private final List<SoapDispatcher> dispatchers = new CopyOnWriteArrayList<SoapDispatcher>();
  private final List<Port> ports = new CopyOnWriteArrayList<Port>();

  public synchronized void addDispatcher(SoapDispatcher dispatcher) {
    dispatchers.add(dispatcher);
    for (Port port : ports) {
      dispatcher.addPort(port);
    }
  }

  /**
   * Publish an object under a name.
   * @param portName Name of the port
   * @param portInterface Remote interface; its methods are the operations of the port
   * @param implementation Object that implements the interface
   * @return The port
   */
  public synchronized Port createPort(String portName, Class<?> portInterface, Object implementation) {
    Port port = new Port(portName, portInterface, implementation);
    ports.add(port);
    for (SoapDispatcher dispatcher : dispatchers) {
      dispatcher.addPort(port);
    }
    return port;
  }
}
