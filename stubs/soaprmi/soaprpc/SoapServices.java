// Stand-in for soaprmi (SoapRMI / XSOAP of Indiana University), which no Maven registry serves:
// only the members the project's ServiceServlet uses.
package soaprmi.soaprpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import soaprmi.port.Port;
import soaprmi.server.Services;

/**
 * SOAP services: the default instance and new registries of ports and dispatchers.
 */
public class SoapServices extends Services {

  private static final SoapServices DEFAULT = new SoapServices();

  public static SoapServices getDefault() {
    return DEFAULT;
  }

  public static Services newInstance() {
    return new SoapServices();
  }

  /**
   * Start point of a port for callers in this JVM: an object of the port interface whose calls go
   * to the port's implementation.
   * @param port Port
   * @return Object implementing the port interface
   */
  public Object createStartpoint(final Port port) {
    final Object target = port.getImplementation();
    return Proxy.newProxyInstance(port.getPortInterface().getClassLoader(), new Class<?>[] {port.getPortInterface()},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
              if ("equals".equals(method.getName())) {
                return Boolean.valueOf(proxy == args[0]);
              }
              if ("hashCode".equals(method.getName())) {
                return Integer.valueOf(System.identityHashCode(proxy));
              }
              return port.toString();
            }
            try {
              return method.invoke(target, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }
}
