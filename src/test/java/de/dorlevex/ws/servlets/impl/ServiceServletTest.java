/*
 * Starts an embedded Tomcat on a free port with one servlet mapped at a WSDL path, then calls it
 * through a hand-written client that implements the same interface as the service. The servlet
 * exposes EchoServiceImpl through EchoService, and EchoClient implements each method by sending
 * the operation name with each argument's declared type and value, then parsing the reply into the
 * matching Java type. The tests check that strings, numbers, byte arrays, string arrays and nested
 * data beans come back equal, and that exceptions thrown on the server and unknown operations
 * reach the caller as SOAPException. The server is started once for the class, and every test
 * builds its own client.
 */
package de.dorlevex.ws.servlets.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.soap.client.SOAPClient;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.AttributeInfo;
import de.dorlevex.ws.data.CacheInfo;
import de.dorlevex.ws.data.CubeInfo;
import de.dorlevex.ws.data.DimensionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LevelInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.UserInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's SOAP client (ApacheSOAPClientImpl over HTTP) against a ServiceServlet in Tomcat,
 * dispatching through soaprmi to a service object. The service is a small test service: the real
 * ones need the started engine.
 */
public class ServiceServletTest {

  /** Test service with one operation for every shape of value. */
  public interface EchoService {
    /**
     * Each operation returns its argument unchanged, so any difference in the result comes from
     * the SOAP round trip.
     */
    String echoString(String s) throws SOAPException;
    int echoInt(int i) throws SOAPException;
    long echoLong(long l) throws SOAPException;
    boolean echoBoolean(boolean b) throws SOAPException;
    byte[] echoBytes(byte[] data) throws SOAPException;
    String[] echoStrings(String[] items) throws SOAPException;
    UserInfo echoUser(UserInfo user) throws SOAPException;
    UserInfo[] echoUsers(UserInfo[] users) throws SOAPException;
    /**
     * Two parameters of different types check argument order, and the result is a large nested
     * bean.
     */
    ModelInfo getModel(String name, int state) throws SOAPException;
    /**
     * Returns nothing and only throws, to test how faults travel back.
     */
    void fail(String message) throws SOAPException;
  }

  public static class EchoServiceImpl implements EchoService {
    public String echoString(String s) { return s; }
    public int echoInt(int i) { return i; }
    public long echoLong(long l) { return l; }
    public boolean echoBoolean(boolean b) { return b; }
    public byte[] echoBytes(byte[] data) { return data; }
    public String[] echoStrings(String[] items) { return items; }
    public UserInfo echoUser(UserInfo user) { return user; }
    public UserInfo[] echoUsers(UserInfo[] users) { return users; }
    /**
     * Builds the model with the same helper the test uses for its expected value, so both sides
     * compare like with like.
     */
    public ModelInfo getModel(String name, int state) { return model(name, state); }
    /**
     * The message reaches the client as the message of the SOAPException it throws.
     */
    public void fail(String message) throws SOAPException { throw new SOAPException(message); }
  }

  /** Registered like the four service servlets. */
  public static class EchoServiceServlet extends ServiceServlet {
    private static final long serialVersionUID = 1L;

    public EchoServiceServlet() {
      // Passes the service name, the interface whose operations are exposed, and the implementing
      // class.
      super("EchoService", EchoService.class, EchoServiceImpl.class);
    }
  }

  /** Client written like the ws.clients ones. */
  static class EchoClient extends SOAPClient implements EchoService {
    EchoClient(String url) throws IOException {
      // Targets the exact path that startServer maps to the servlet.
      super(url + "/services/EchoService.wsdl", "user", "secret");
    }
    public String echoString(String s) throws SOAPException {
      // send takes the operation name followed by each argument's declared type and value;
      // parseString turns the reply into the Java value.
      return parseString(send("echoString", String.class, s));
    }
    public int echoInt(int i) throws SOAPException {
      // Primitives travel boxed, with the wrapper class given as the declared type.
      return parseInt(send("echoInt", Integer.class, Integer.valueOf(i)));
    }
    public long echoLong(long l) throws SOAPException {
      return parseLong(send("echoLong", Long.class, Long.valueOf(l)));
    }
    public boolean echoBoolean(boolean b) throws SOAPException {
      return parseBoolean(send("echoBoolean", Boolean.class, Boolean.valueOf(b)));
    }
    public byte[] echoBytes(byte[] data) throws SOAPException {
      return parseByteArray(send("echoBytes", byte[].class, data));
    }
    public String[] echoStrings(String[] items) throws SOAPException {
      return parseStringArray(send("echoStrings", String[].class, items));
    }
    public UserInfo echoUser(UserInfo user) throws SOAPException {
      // Beans and bean arrays are parsed by passing the class they should become.
      return parseObject(UserInfo.class, send("echoUser", UserInfo.class, user));
    }
    public UserInfo[] echoUsers(UserInfo[] users) throws SOAPException {
      return parseObjectArray(UserInfo.class, send("echoUsers", UserInfo[].class, users));
    }
    public ModelInfo getModel(String name, int state) throws SOAPException {
      // Arguments go as type and value pairs in parameter order: name first, then state.
      return parseObject(ModelInfo.class, send("getModel", String.class, name, Integer.class, Integer.valueOf(state)));
    }
    public void fail(String message) throws SOAPException {
      // parseError throws when the reply holds a fault; a void operation has no other result to
      // read.
      parseError(send("fail", String.class, message));
    }
    /**
     * Not part of EchoService: calls an operation the server does not have, with no arguments.
     */
    void unknown() throws SOAPException {
      parseError(send("noSuchOperation"));
    }
  }

  private static Tomcat tomcat;
  private static File baseDir;
  private static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    // A fresh temporary directory serves as both Tomcat's base and the context's document base.
    baseDir = Files.createTempDirectory("soaptest").toFile();
    tomcat = new Tomcat();
    tomcat.setBaseDir(baseDir.getAbsolutePath());
    tomcat.setHostname("localhost");
    // Port 0 lets the system choose a free port; the real one is read after start.
    tomcat.setPort(0);
    // This context path becomes part of url below, and clients append the service path to it.
    Context context = tomcat.addContext("/ioWebServices", baseDir.getAbsolutePath());
    Tomcat.addServlet(context, "EchoService", new EchoServiceServlet());
    context.addServletMappingDecoded("/services/EchoService.wsdl", "EchoService");
    // Tomcat's getConnector creates the default connector when none exists; without this call no
    // port would listen.
    tomcat.getConnector();
    tomcat.start();
    // getLocalPort gives the port actually bound, since 0 was requested.
    url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/ioWebServices";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  public void valuesComeBackEqual() throws Exception {
    EchoClient client = new EchoClient(url);

    // Markup characters, quotes, control characters and non-ASCII text must survive the XML
    // encoding unchanged.
    assertEquals("a<b> & \"c\" 'd'\n\täöü €", client.echoString("a<b> & \"c\" 'd'\n\täöü €"));
    assertEquals("", client.echoString(""));
    // Empty and null strings must stay distinct on the way back.
    assertNull(client.echoString(null));
    // Extreme values check that nothing is narrowed or truncated.
    assertEquals(Integer.MIN_VALUE, client.echoInt(Integer.MIN_VALUE));
    assertEquals(Long.MAX_VALUE, client.echoLong(Long.MAX_VALUE));
    assertTrue(client.echoBoolean(true));
    assertEquals(false, client.echoBoolean(false));

    // n * 7 cast to a byte covers all 256 byte values, negative ones included, because 7 and 256
    // share no factor; for example n = 37 gives 259, which becomes 3.
    byte[] data = new byte[1000];
    for (int n = 0; n < data.length; n++) {
      data[n] = (byte) (n * 7);
    }
    assertArrayEquals(data, client.echoBytes(data));
    assertArrayEquals(new byte[0], client.echoBytes(new byte[0]));

    // The null and the empty item must keep their positions within the array.
    String[] items = {"a", "", null, "x & y", " two words "};
    assertArrayEquals(items, client.echoStrings(items));
    assertArrayEquals(new String[0], client.echoStrings(new String[0]));

    // The roles array holds an empty string and a null as well as a name.
    UserInfo user = user("anna", "admins", "iolapAdmin", "", null);
    assertBeanEquals(user, client.echoUser(user));
    // A null entry within a bean array, and bob with a null group and an empty roles array from
    // the varargs.
    UserInfo[] users = {user, null, user("bob", null)};
    assertBeanEquals(users, client.echoUsers(users));

    // The server builds the model from the sent arguments and the test builds it locally, so every
    // nested field must survive the trip.
    assertBeanEquals(model("sales", ModelInfo.STATE_ONLINE), client.getModel("sales", ModelInfo.STATE_ONLINE));
  }

  @Test
  public void errorsComeBackAsSOAPException() throws Exception {
    EchoClient client = new EchoClient(url);
    try {
      // Markup in the message must come back unescaped.
      client.fail("Invalid session <x>");
      fail();
    } catch (SOAPException e) {
      assertEquals("Invalid session <x>", e.getMessage());
    }
    try {
      client.unknown();
      fail();
    } catch (SOAPException e) {
      // Only the end of the message is checked; the text before it comes from the SOAP layer.
      assertTrue(e.getMessage(), e.getMessage().endsWith("no method named noSuchOperation"));
    }
    // the port still answers after the errors
    assertEquals(7, client.echoInt(7));
  }

  /**
   * The password derives from the name, as in "pw-anna"; passing no roles gives an empty array.
   */
  private static UserInfo user(String name, String group, String... roles) {
    UserInfo user = new UserInfo();
    user.name = name;
    user.password = "pw-" + name;
    user.groupName = group;
    user.roles = roles;
    return user;
  }

  private static KeyInfo key(String dimension, String id, int level) {
    KeyInfo key = new KeyInfo();
    key.dimension = dimension;
    key.id = id;
    // Level 0 is the root with no parent; every deeper key has "All" as its parent.
    key.parentid = level > 0 ? "All" : null;
    key.text = id + " text";
    key.defaultText = id;
    key.level = level;
    // Only levels 0 and 1 are visible, so both boolean values occur in the tree.
    key.visible = level < 2;
    return key;
  }

  private static DimensionInfo dimension(String name) {
    DimensionInfo dimension = new DimensionInfo();
    dimension.name = name;
    dimension.caption = name.toUpperCase();
    dimension.visible = true;
    dimension.keyCount = 42;
    // A value beyond int range checks that long fields are not narrowed.
    dimension.lastRebuild = 1700000000000L;
    dimension.rootKey = key(name, "All", 0);
    LevelInfo level = new LevelInfo();
    level.level = 1;
    level.dimension = name;
    level.name = "Level 1";
    level.visible = true;
    // A null inside a nested array tests nulls below the top level.
    dimension.levels = new LevelInfo[] {level, null};
    AttributeInfo attribute = new AttributeInfo();
    attribute.name = "colour";
    attribute.dimension = name;
    attribute.unique = true;
    attribute.type = 5;
    dimension.attributes = new AttributeInfo[] {attribute};
    return dimension;
  }

  /** A model with dimensions, caches and cubes nested three levels deep. */
  static ModelInfo model(String name, int state) {
    ModelInfo model = new ModelInfo();
    model.name = name;
    model.state = state;
    model.progress = 0.25;
    model.lastMessage = "started";
    model.canExecute = true;
    model.readLocks = 3;
    // The null between the two facts must keep its slot.
    model.facts = new KeyInfo[] {key("Facts", "Revenue", 1), null, key("Facts", "Cost", 1)};
    model.dimensionInfos = new DimensionInfo[] {dimension("Time"), dimension("Product")};
    CacheInfo cache = new CacheInfo();
    cache.name = "default";
    // 1L << 40 exceeds int range, and lastCheck is negative.
    cache.size = 1L << 40;
    cache.lastCheck = -1;
    model.cacheInfos = new CacheInfo[] {cache};
    CubeInfo cube = new CubeInfo();
    cube.name = "store";
    cube.building = true;
    cube.progress = 12.5;
    cube.dimensions = new DimensionInfo[] {dimension("Time")};
    // An empty array, as opposed to null, must come back empty.
    cube.facts = new KeyInfo[0];
    cube.cronPattern = "0 3 * * *";
    model.cubeInfos = new CubeInfo[] {cube, null};
    return model;
  }

  /** Public instance fields equal, arrays item by item, objects of ws.data field by field. */
  private static void assertBeanEquals(Object expected, Object actual) throws IllegalAccessException {
    // The empty path grows into labels such as ".cubeInfos[0].dimensions[0].name" that name the
    // field which differs.
    assertBeanEquals("", expected, actual);
  }

  private static void assertBeanEquals(String path, Object expected, Object actual) throws IllegalAccessException {
    // A single null on either side fails unless both are null.
    if (expected == null || actual == null) {
      assertEquals(path, expected, actual);
    } else if (expected.getClass().isArray()) {
      // Lengths are compared first, so the item loop cannot index past the end of actual.
      assertEquals(path + ".length", Array.getLength(expected), Array.getLength(actual));
      for (int n = 0; n < Array.getLength(expected); n++) {
        assertBeanEquals(path + "[" + n + "]", Array.get(expected, n), Array.get(actual, n));
      }
    } else if (expected.getClass().getName().startsWith("de.dorlevex.ws.data.")) {
      assertEquals(path, expected.getClass(), actual.getClass());
      // getFields returns the public fields, inherited ones included; static constants such as
      // ModelInfo.STATE_ONLINE are skipped.
      for (Field field : expected.getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          assertBeanEquals(path + "." + field.getName(), field.get(expected), field.get(actual));
        }
      }
    } else {
      assertEquals(path, expected, actual);
    }
  }
}
