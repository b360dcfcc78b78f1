/*
 * Gives subclasses a typed way to call remote SOAP functions. Each protected send overload packs
 * its (class, value) pairs into two parallel arrays, has the held implementation build an envelope
 * from them and post it, and returns a Reader over the reply. The static parse helpers then turn
 * that Reader into strings, numbers, byte arrays or objects by forwarding to SOAPClientImpl, so a
 * typical call is send followed by one parse method. Every constructor creates an
 * ApacheSOAPClientImpl, which either logs in or restores a session from cookies before any send
 * can run.
 */
package de.dorlevex.soap.client;

import de.dorlevex.soap.client.impl.ApacheSOAPClientImpl;
import de.dorlevex.soap.client.impl.BasicSOAPClientImpl;
import de.dorlevex.soap.client.impl.SOAPClientImpl;

import java.io.IOException;
import java.io.Reader;

/**
 * SOAP client
 */
public class SOAPClient {
  
  /**
   * Declared as the base type but assigned an ApacheSOAPClientImpl by every constructor here; all
   * sends and cookie reads go through it.
   */
  private BasicSOAPClientImpl impl;

  /**
   * Set timeout for connections
   * @param timeout Timeout
   */
  public static void setTimeout(long timeout) {
    // Static and forwarded to SOAPClientImpl, so the value is a class-level setting rather than
    // one held by this client instance.
    SOAPClientImpl.setTimeout(timeout);
  }

  /** 
   * Create client
   * @param url Server URL
   * @param user User name
   * @param password Password
   * @throws IOException Login failed
   */
  protected SOAPClient(String url, String user, String password) throws IOException {
    // Without a cookie store the implementation runs its form login during construction, so a
    // failed login surfaces here as IOException.
    this.impl = new ApacheSOAPClientImpl(url, user, password);
  }

  /**
   * Create client object
   * @param url Server URL
   * @param cookies Cookie store
   * @throws IOException Login failed
   */
  protected SOAPClient(String url, Cookies cookies) throws IOException {
    // User and password are null, so the session rests on the given cookies, such as those from
    // getCookies of an earlier client.
    this.impl = new ApacheSOAPClientImpl(url, null, null, cookies);
  }

  
  /** 
   * Create client
   * @param url Server URL
   * @param user User name
   * @param password Password
   * @param cookies Cookie store
   * @throws IOException Login failed
   */
  protected SOAPClient(String url, String user, String password, Cookies cookies) throws IOException {
    // A non-null cookies argument is loaded and the form login is skipped; a null one makes this
    // behave like the user/password constructor.
    this.impl = new ApacheSOAPClientImpl(url, user, password, cookies);
  }

  /**
   * Get cookies. If the server requires cookies for operation they can be used
   * for instantiating a new client.
   * @return Cookies
   */
  public Cookies getCookies() {
    // The implementation fills a new Cookies object on each call, so the result is a snapshot that
    // later requests do not update.
    return this.impl.getCookies();
  }
  
  protected Reader send(String function) throws SOAPException {
    // With no arguments null is passed for both arrays rather than empty ones; the function name
    // both builds the envelope and becomes the SOAPAction header of the post.
    return impl.send(impl.buildEnvelope(function, null, null), function);
  }

  /**
   * The bound Class<? extends T1> together with a T1 value ties each declared class to its value
   * at compile time; the overloads for one to nine arguments differ only in how many pairs they
   * pack.
   */
  protected <T1> Reader send(String function, Class<? extends T1> class1, T1 p1)
      throws SOAPException {
    // Index i of classes describes parameters[i], so both arrays keep the same length and order,
    // as in every overload below.
    Class[] classes = new Class[] {class1};
    Object[] parameters = new Object[] {p1};
    // The envelope string is built first and then posted; a status other than 200 raises
    // SOAPException instead of returning a Reader.
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2)
      throws SOAPException {
    Class[] classes = new Class[] {class1, class2};
    Object[] parameters = new Object[] {p1, p2};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3};
    Object[] parameters = new Object[] {p1, p2, p3};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3, T4> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4};
    Object[] parameters = new Object[] {p1, p2, p3, p4};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3, T4, T5> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4, Class<? extends T5> class5, T5 p5) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4, class5};
    Object[] parameters = new Object[] {p1, p2, p3, p4, p5};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3, T4, T5, T6> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4, Class<? extends T5> class5, T5 p5,
      Class<? extends T6> class6, T6 p6) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4, class5, class6};
    Object[] parameters = new Object[] {p1, p2, p3, p4, p5, p6};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3, T4, T5, T6, T7> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4, Class<? extends T5> class5, T5 p5, Class<? extends T6> class6, T6 p6, 
      Class<? extends T7> class7, T7 p7) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4, class5, class6, class7};
    Object[] parameters = new Object[] {p1, p2, p3, p4, p5, p6, p7};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }

  protected <T1, T2, T3, T4, T5, T6, T7, T8> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4, Class<? extends T5> class5, T5 p5, Class<? extends T6> class6, T6 p6, 
      Class<? extends T7> class7, T7 p7, Class<? extends T8> class8, T8 p8) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4, class5, class6, class7, class8};
    Object[] parameters = new Object[] {p1, p2, p3, p4, p5, p6, p7, p8};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }
  
  protected <T1, T2, T3, T4, T5, T6, T7, T8, T9> Reader send(String function, Class<? extends T1> class1, T1 p1, Class<? extends T2> class2, T2 p2, 
      Class<? extends T3> class3, T3 p3, Class<? extends T4> class4, T4 p4, Class<? extends T5> class5, T5 p5, Class<? extends T6> class6, T6 p6, 
      Class<? extends T7> class7, T7 p7, Class<? extends T8> class8, T8 p8, Class<? extends T9> class9, T9 p9) throws SOAPException {
    Class[] classes = new Class[] {class1, class2, class3, class4, class5, class6, class7, class8, class9};
    Object[] parameters = new Object[] {p1, p2, p3, p4, p5, p6, p7, p8, p9};
    return impl.send(impl.buildEnvelope(function, parameters, classes), function);
  }
  
  
  /**
   * Each parse helper only forwards to SOAPClientImpl and reads from the Reader that a send call
   * returned.
   */
  protected static String[] parseStringArray(Reader in) throws SOAPException {
    return SOAPClientImpl.parseStringArray(in);
  }

  protected static <T> T parseObject(Class<? extends T> class1, Reader in) throws SOAPException {
    // Unchecked cast: the result is returned as T without a check here, so a mismatch shows up as
    // ClassCastException where the caller assigns it.
    return (T) SOAPClientImpl.parseObject(class1, in);
  }

  protected static <T> T[] parseObjectArray(Class<? extends T> class1, Reader in) throws SOAPException {
    return (T[]) SOAPClientImpl.parseObjectArray(class1, in);
  }
  
  protected static String parseString(Reader in) throws SOAPException {
    return SOAPClientImpl.parseString(in);
  }
  
  protected static void parseError(Reader in) throws SOAPException {
    // Returns nothing, so its only visible effect is a SOAPException when the reply is parsed as
    // an error.
    SOAPClientImpl.parseError(in);
  }

  protected static long parseLong(Reader in) throws SOAPException {
    return SOAPClientImpl.parseLong(in);
  }

  protected static int parseInt(Reader in) throws SOAPException {
    return SOAPClientImpl.parseInt(in);
  }

  protected static short parseShort(Reader in) throws SOAPException {
    return SOAPClientImpl.parseShort(in);
  }

  protected static boolean parseBoolean(Reader in) throws SOAPException {
    return SOAPClientImpl.parseBoolean(in);
  }

  protected static byte[] parseByteArray(Reader in) throws SOAPException {
    return SOAPClientImpl.parseByteArray(in);
  }
}
