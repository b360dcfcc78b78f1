// Stand-in for soaprmi (SoapRMI / XSOAP of Indiana University), which no Maven registry serves:
// only the members the project's ServiceServlet uses.
package soaprmi.soaprpc;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import soaprmi.port.Port;

/**
 * Reads a SOAP RPC request (SOAP 1.1, section 5 encoding), calls the method of the same name on the
 * port's implementation and writes the answer or a fault.
 * <p>
 * Arguments are taken by position and typed by the Java signature of the interface method, not by
 * their xsi:type. Answers and faults are always written as a normal SOAP message (so the servlet
 * answers them with HTTP 200):
 * <ul>
 * <li>String, numbers, booleans: text of a single {@code <return>} element; null is {@code xsi:nil="1"}</li>
 * <li>byte[]: Base64 text between line breaks</li>
 * <li>String[]: one {@code <s>} element per item, each on a line of its own</li>
 * <li>object: one element per public field, named like the field</li>
 * <li>object[]: one {@code <o>} element per item, {@code <n/>} for a null item</li>
 * </ul>
 * Elements holding an array or an object start with a line break.
 */
public abstract class SoapDispatcher {

  private static final String NS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  private static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

  private final List<Port> ports = new CopyOnWriteArrayList<Port>();

  /**
   * Serve a port.
   * @param port Port
   */
  public void addPort(Port port) {
    ports.add(port);
  }

  /**
   * Answer one request.
   * @param in Request
   * @param out Answer
   * @param bag Request properties; "provides.path" selects the port when several are served
   * @throws IOException Answer could not be written
   */
  public void dispatch(Reader in, Writer out, Map<String, String> bag) throws IOException {
    String answer;
    try {
      Element call = readCall(in);
      Port port = findPort(bag);
      Method method = findMethod(port, call);
      Object[] args = readArguments(method, call);
      Object result;
      try {
        Object target = port.getImplementation();
        if (!method.getDeclaringClass().isInstance(target)) {
          method = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        }
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause() != null ? e.getCause() : e;
      }
      answer = writeAnswer(call.localName(), method.getReturnType(), result);
    } catch (Throwable t) {
      answer = writeFault(t);
    }
    out.write(answer);
    out.flush();
  }

  private Port findPort(Map<String, String> bag) throws SoapFault {
    if (ports.size() == 1) {
      return ports.get(0);
    }
    String path = bag != null ? bag.get("provides.path") : null;
    if (path != null) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      int dot = name.indexOf('.');
      if (dot != -1) {
        name = name.substring(0, dot);
      }
      for (Port port : ports) {
        if (port.getName().equals(name)) {
          return port;
        }
      }
    }
    throw new SoapFault("no port for " + path);
  }

  private static Method findMethod(Port port, Element call) throws SoapFault {
    String name = call.localName();
    Method found = null;
    for (Method method : port.getPortInterface().getMethods()) {
      if (method.getName().equals(name)) {
        // No overloads in the served interfaces; among equal names the argument count decides.
        if (found == null || method.getParameterTypes().length == call.children.size()) {
          found = method;
        }
      }
    }
    if (found == null) {
      throw new SoapFault(port.getName() + " has no method named " + name);
    }
    return found;
  }

  private static Object[] readArguments(Method method, Element call) throws SoapFault {
    Class<?>[] types = method.getParameterTypes();
    if (types.length != call.children.size()) {
      throw new SoapFault(method.getName() + " takes " + types.length + " arguments, not " + call.children.size());
    }
    Object[] args = new Object[types.length];
    for (int n = 0; n < types.length; n++) {
      try {
        args[n] = toJava(call.children.get(n), types[n]);
      } catch (Exception e) {
        throw new SoapFault("argument " + (n + 1) + " of " + method.getName() + ": " + e.getMessage());
      }
    }
    return args;
  }

  // ---------------------------------------------------------------- request

  /** Element of the request; text is the text directly inside it. */
  private static final class Element {
    final String name;
    final Map<String, String> attributes = new HashMap<String, String>();
    final List<Element> children = new ArrayList<Element>();
    final StringBuilder text = new StringBuilder();

    Element(String name) {
      this.name = name;
    }

    String localName() {
      return name.substring(name.indexOf(':') + 1);
    }

    boolean isNil() {
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        String key = attribute.getKey();
        if (key.equals("nil") || key.endsWith(":nil")) {
          String value = attribute.getValue().trim();
          return "1".equals(value) || "true".equals(value);
        }
      }
      return false;
    }
  }

  /**
   * Read the request up to the element of the call (the first element in the SOAP body).
   */
  private static Element readCall(Reader in) throws XmlPullParserException, IOException, SoapFault {
    XmlPullParser parser = new MXParser();
    parser.setInput(in);
    Element envelope = readElement(parser, nextStart(parser));
    if (!"Envelope".equals(envelope.localName())) {
      throw new SoapFault("not a SOAP envelope: " + envelope.name);
    }
    for (Element part : envelope.children) {
      if ("Body".equals(part.localName())) {
        if (part.children.isEmpty()) {
          throw new SoapFault("empty SOAP body");
        }
        return part.children.get(0);
      }
    }
    throw new SoapFault("SOAP envelope without body");
  }

  private static int nextStart(XmlPullParser parser) throws XmlPullParserException, IOException, SoapFault {
    int event;
    while ((event = parser.next()) != XmlPullParser.START_TAG) {
      if (event == XmlPullParser.END_DOCUMENT) {
        throw new SoapFault("empty request");
      }
    }
    return event;
  }

  /** Read the element whose start tag the parser is on, with all it contains. */
  private static Element readElement(XmlPullParser parser, int startEvent) throws XmlPullParserException, IOException {
    Element element = new Element(parser.getName());
    for (int n = 0; n < parser.getAttributeCount(); n++) {
      element.attributes.put(parser.getAttributeName(n), parser.getAttributeValue(n));
    }
    while (true) {
      int event = parser.next();
      if (event == XmlPullParser.START_TAG) {
        element.children.add(readElement(parser, event));
      } else if (event == XmlPullParser.TEXT) {
        element.text.append(parser.getText());
      } else if (event == XmlPullParser.END_TAG) {
        return element;
      } else if (event == XmlPullParser.END_DOCUMENT) {
        throw new XmlPullParserException("unexpected end of request");
      }
    }
  }

  /** Convert an element of the request to a value of the given Java type. */
  private static Object toJava(Element element, Class<?> type) throws Exception {
    if (element.isNil()) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("no value for " + type.getName());
      }
      return null;
    }
    String text = element.text.toString();
    if (type == String.class || type == Object.class) {
      return text;
    }
    if (type == byte[].class) {
      return Base64.getMimeDecoder().decode(text.trim());
    }
    if (type.isArray()) {
      Class<?> component = type.getComponentType();
      Object array = java.lang.reflect.Array.newInstance(component, element.children.size());
      for (int n = 0; n < element.children.size(); n++) {
        java.lang.reflect.Array.set(array, n, toJava(element.children.get(n), component));
      }
      return array;
    }
    Object simple = toSimple(text.trim(), type);
    if (simple != null) {
      return simple;
    }
    if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
      throw new IllegalArgumentException("cannot create " + type.getName());
    }
    Object bean = type.getConstructor().newInstance();
    for (Element child : element.children) {
      Field field = publicField(type, child.localName());
      if (field != null) {
        field.set(bean, toJava(child, field.getType()));
      }
    }
    return bean;
  }

  /** Numbers, booleans and characters from their text; null for any other type. */
  private static Object toSimple(String text, Class<?> type) {
    if (type == Integer.TYPE || type == Integer.class) {
      return Integer.valueOf(text);
    } else if (type == Long.TYPE || type == Long.class) {
      return Long.valueOf(text);
    } else if (type == Short.TYPE || type == Short.class) {
      return Short.valueOf(text);
    } else if (type == Byte.TYPE || type == Byte.class) {
      return Byte.valueOf(text);
    } else if (type == Double.TYPE || type == Double.class) {
      return Double.valueOf(text);
    } else if (type == Float.TYPE || type == Float.class) {
      return Float.valueOf(text);
    } else if (type == Boolean.TYPE || type == Boolean.class) {
      return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
    } else if (type == Character.TYPE || type == Character.class) {
      if (text.length() != 1) {
        throw new IllegalArgumentException("not a character: " + text);
      }
      return Character.valueOf(text.charAt(0));
    }
    return null;
  }

  private static Field publicField(Class<?> type, String name) {
    try {
      Field field = type.getField(name);
      return Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ? null : field;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  // ---------------------------------------------------------------- answer

  private static void startEnvelope(StringBuilder out) {
    out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    out.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(NS_SOAP_ENV).append("\" xmlns:SOAP-ENC=\"").append(NS_SOAP_ENC)
        .append("\" xmlns:xsi=\"").append(NS_XSI).append("\" xmlns:xsd=\"").append(NS_XSD).append("\">\n");
    out.append("<SOAP-ENV:Body>\n");
  }

  private static void endEnvelope(StringBuilder out) {
    out.append("</SOAP-ENV:Body>\n");
    out.append("</SOAP-ENV:Envelope>\n");
  }

  private static String writeAnswer(String methodName, Class<?> type, Object value) throws IllegalAccessException {
    StringBuilder out = new StringBuilder();
    startEnvelope(out);
    out.append('<').append(methodName).append("Response>\n");
    if (type != Void.TYPE) {
      if (value == null) {
        out.append("<return xsi:nil=\"1\"/>\n");
      } else {
        writeValue(out, "return", type, value);
      }
    }
    out.append("</").append(methodName).append("Response>\n");
    endEnvelope(out);
    return out.toString();
  }

  /** Write a non-null value as an element; elements of arrays and objects begin with a line break. */
  private static void writeValue(StringBuilder out, String name, Class<?> type, Object value) throws IllegalAccessException {
    if (!type.isPrimitive() && !type.isArray()) {
      type = value.getClass();
    }
    String xsdType = xsdType(type);
    if (xsdType != null) {
      out.append('<').append(name).append(" xsi:type=\"xsd:").append(xsdType).append("\">");
      escape(out, String.valueOf(value));
      out.append("</").append(name).append(">\n");
    } else if (type == byte[].class) {
      out.append('<').append(name).append(" xsi:type=\"xsd:base64Binary\">\n");
      out.append(Base64.getEncoder().encodeToString((byte[]) value));
      out.append("\n</").append(name).append(">\n");
    } else if (type.isArray()) {
      out.append('<').append(name).append(">\n");
      writeItems(out, type.getComponentType(), value);
      out.append("</").append(name).append(">\n");
    } else {
      out.append('<').append(name).append(">\n");
      writeFields(out, value);
      out.append("</").append(name).append(">\n");
    }
  }

  /** Items of a String or object array, one line each. */
  private static void writeItems(StringBuilder out, Class<?> component, Object array) throws IllegalAccessException {
    int length = java.lang.reflect.Array.getLength(array);
    boolean objects = xsdType(component) == null && !component.isPrimitive() && !component.isArray() && component != Object.class;
    for (int n = 0; n < length; n++) {
      Object item = java.lang.reflect.Array.get(array, n);
      if (objects) {
        if (item == null) {
          out.append("<n/>\n");
        } else {
          out.append("<o>\n");
          writeFields(out, item);
          out.append("</o>\n");
        }
      } else if (item == null) {
        out.append("<s xsi:nil=\"1\"/>\n");
      } else {
        out.append("<s>");
        escape(out, String.valueOf(item));
        out.append("</s>\n");
      }
    }
  }

  /**
   * The public instance fields of an object that are set. Arrays of numbers carry no value in this
   * encoding and are left out.
   */
  private static void writeFields(StringBuilder out, Object bean) throws IllegalAccessException {
    for (Field field : bean.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      Object value = field.get(bean);
      Class<?> type = field.getType();
      if (value == null || (type.isArray() && type.getComponentType().isPrimitive())) {
        continue;
      }
      if (!type.isPrimitive() && !type.isArray()) {
        Class<?> runtime = value.getClass();
        if (xsdType(runtime) == null && runtime.getName().startsWith("java.")) {
          continue;
        }
      }
      writeValue(out, field.getName(), type, value);
    }
  }

  private static String xsdType(Class<?> type) {
    if (type == String.class || type == Character.TYPE || type == Character.class) {
      return "string";
    } else if (type == Integer.TYPE || type == Integer.class) {
      return "int";
    } else if (type == Long.TYPE || type == Long.class) {
      return "long";
    } else if (type == Short.TYPE || type == Short.class) {
      return "short";
    } else if (type == Byte.TYPE || type == Byte.class) {
      return "byte";
    } else if (type == Double.TYPE || type == Double.class) {
      return "double";
    } else if (type == Float.TYPE || type == Float.class) {
      return "float";
    } else if (type == Boolean.TYPE || type == Boolean.class) {
      return "boolean";
    }
    return null;
  }

  private static String writeFault(Throwable t) {
    String message = t.getMessage();
    if (message == null || message.length() == 0) {
      message = t.toString();
    }
    StringBuilder out = new StringBuilder();
    startEnvelope(out);
    out.append("<SOAP-ENV:Fault>\n");
    out.append("<faultcode>SOAP-ENV:").append(t instanceof SoapFault ? "Client" : "Server").append("</faultcode>\n");
    out.append("<faultstring>");
    escape(out, message);
    out.append("</faultstring>\n");
    out.append("</SOAP-ENV:Fault>\n");
    endEnvelope(out);
    return out.toString();
  }

  /** Escape text for an element; characters XML 1.0 cannot carry are left out. */
  private static void escape(StringBuilder out, String text) {
    for (int n = 0; n < text.length(); n++) {
      char c = text.charAt(n);
      switch (c) {
      case '&':
        out.append("&amp;");
        break;
      case '<':
        out.append("&lt;");
        break;
      case '>':
        out.append("&gt;");
        break;
      case '\r':
        out.append("&#13;");
        break;
      default:
        if (c >= 0x20 || c == '\n' || c == '\t') {
          if (c >= 0xfffe || Character.isSurrogate(c) && !surrogatePair(text, n)) {
            break;
          }
          out.append(c);
          if (Character.isHighSurrogate(c)) {
            out.append(text.charAt(++n));
          }
        }
        break;
      }
    }
  }

  private static boolean surrogatePair(String text, int n) {
    return Character.isHighSurrogate(text.charAt(n)) && n + 1 < text.length() && Character.isLowSurrogate(text.charAt(n + 1));
  }

  /** Error in the request itself. */
  private static final class SoapFault extends Exception {
    private static final long serialVersionUID = 1L;

    SoapFault(String message) {
      super(message);
    }
  }
}
