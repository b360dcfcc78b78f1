/*
 * Carries out SOAP calls over HTTP with Apache HttpClient. The constructor configures one
 * DefaultHttpClient that all later calls share: connection limits, an optional proxy and Basic or
 * NTLM credentials, after which it either seeds the client's cookie store from a Cookies object or
 * runs a form login against the server. send posts a ready envelope, maps the status code to a
 * SOAPException or returns a Reader over the possibly gzip-compressed body. getCookies copies the
 * session cookies out so another instance can reuse them without logging in.
 */
package de.dorlevex.soap.client.impl;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class ApacheSOAPClientImpl extends BasicSOAPClientImpl {

  /**
   * Created once in the constructor and shared by all sends; its cookie store carries the session
   * between requests.
   */
  private DefaultHttpClient httpclient;

  private static boolean debug = false; // DEBUG FLAG

  /** 
   * Create client
   * @param url Server URL
   * @param user User name
   * @param password Password
   * @throws IOException Login failed
   */
  public ApacheSOAPClientImpl(String url, String user, String password) throws IOException {
    this(url, user, password, null);
  }

  /**
   * Create client object
   * @param url Server URL
   * @param cookies Cookie store
   * @throws IOException Login failed
   */
  public ApacheSOAPClientImpl(String url, Cookies cookies) throws IOException {
    this(url, null, null, cookies);
  }

  /** 
   * Create client
   * @param url Server URL
   * @param user User name
   * @param password Password
   * @param cookies Cookie store
   * @throws IOException Login failed
   */
  public ApacheSOAPClientImpl(String url, String user, String password, Cookies cookies) throws IOException {
    // A user written as "dom", two backslash characters and "usr" is split: the base class
    // receives only "usr", and parseDomain yields "dom", which later selects NTLM credentials.
    super(url, parseUser(user), password);
    String domain = parseDomain(user);
    URL httpUrl = new URL(url);
    String protocol = httpUrl.getProtocol();
    String host = httpUrl.getHost();
    // getPort is -1 when the URL names no port; formLogin passes that on to the URI constructor,
    // which then leaves the port out.
    int port = httpUrl.getPort();
    // Extract context root
    String context = httpUrl.getPath();
    // Searching from index 1 skips the leading slash, so "/app/services/X" gives "/app", while
    // "/app" stays whole. The result is the default cookie path and the base of the
    // j_security_check URI.
    int index = context.indexOf("/", 1);
    if (index != -1) {
      context = context.substring(0, index);
    }
    // Initialize client
    final ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager();
    connectionManager.setDefaultMaxPerRoute(8);
    connectionManager.setMaxTotal(32);
    httpclient = new DefaultHttpClient(connectionManager);
    // Proxy
    if (!host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1")) {
      // Local hosts skip proxy setup. The standard proxy properties win; only when either is
      // missing is the plug-in list searched.
      String proxyHost = System.getProperty("http.proxyHost");
      String proxyPort = System.getProperty("http.proxyPort");
      if ((proxyHost == null) || (proxyPort == null)) {
        final String proxyList = System.getProperty("javaplugin.proxy.config.list");
        if (proxyList != null) {
          // Entries are comma separated and the first one starting with "http=" is used, so
          // "http=proxy:3128" gives host "proxy" and port "3128". The loop stops at that entry
          // even when it has no colon.
          for (String item : proxyList.split("\\,")) {
            if (item.startsWith("http=")) {
              item = item.substring(5);
              index = item.indexOf(":");
              if (index != -1) {
                proxyHost = item.substring(0, index);
                proxyPort = item.substring(index + 1);
              }
              break;
            }
          }
        }
      }
      if ((proxyHost != null) && (proxyPort != null)) {
        try {
          // A non-numeric port throws NumberFormatException, which the catch below prints, and
          // construction goes on without a proxy.
          final int pport = Integer.parseInt(proxyPort);
          System.out.println("Using Proxy " + proxyHost + ":" + pport);
          final HttpHost proxy = new HttpHost(proxyHost, pport, "http");
          httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Authentification
    httpclient.getAuthSchemes().unregister("Digest");
    // The preference list below orders Basic before NTLM for both the server and the proxy.
    httpclient.getAuthSchemes().unregister("negotiate");
    if (domain == null) {
      // With a domain, NTCredentials are used, with the server host passed as the workstation
      // argument.
      httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getUser(), getPassword()));
    } else {
      httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new NTCredentials(getUser(), getPassword(), host, domain));
    }
    final List<String> authpref = new ArrayList<String>();
    authpref.add("Basic");
    authpref.add("NTLM");
    httpclient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);
    httpclient.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, authpref);
    httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);
    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
    // Restored cookies lacking a path or domain default to the context root and the server host,
    // so they match requests to this service; this branch sends no login request.
    if (cookies != null) {
      final CookieStore store = httpclient.getCookieStore();
      for (String name : cookies.getNames()) {
        final String value = cookies.getValue(name);
        String path = cookies.getPath(name);
        String cookieDomain = cookies.getDomain(name);
        if (path == null) {
          path = context;
        }
        if (cookieDomain == null) {
          cookieDomain = host;
        }
        final BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(cookieDomain);
        cookie.setPath(path);
        store.addCookie(cookie);
      }
    } else {
      // The user here has any domain prefix removed, while the password is passed as given.
      formLogin(getUser(), password, protocol, host, port, context);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Shuts down the shared connection manager when the object is collected.
    shutdown();
    super.finalize();
  }

  private void shutdown() {
    if (httpclient != null) {
      httpclient.getConnectionManager().shutdown();
    }
  }

  /**
   * Apply J_Security_Check
   * @param user User name
   * @param password Password
   * @param protocol Protocol
   * @param host Host
   * @param port Port (-1 = default)
   * @param context Context root
   */
  private void formLogin(String user, String password, String protocol, String host, int port, String context) throws IOException {
    // Three requests share the client's cookie store: a probe POST to the service URL, a
    // credential POST to j_security_check only if the probe returned a login form, then a GET of
    // the Location target. Any failure, including the Unauthorized SOAPException, is rethrown
    // wrapped in IOException.
    try {
      final String url = getURL();
      final HttpPost request1 = new HttpPost(url);
      try {
        final HttpResponse response = httpclient.execute(request1);
        final HttpEntity result = response.getEntity();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = result.getContent();
        int i = 0;
        while ((i = in.read()) != -1) {
          out.write(i);
        }
        in.close();
        final String form = new String(out.toByteArray());
        // A body containing "j_username" marks a login form; otherwise the method returns early,
        // and the finally block still aborts the probe.
        boolean formBased = form.contains("j_username");
        if (!formBased) {
          return;
        }
      } finally {
        // Each request is aborted in a finally block so its connection is released even on early
        // return or error.
        request1.abort();
      }
      // Context "/app" gives the path "/app/j_security_check".
      final URI loginUri = new URI(protocol, null, host, port, context + "/j_security_check", null, null);
      Header locationHeader = null;
      final HttpPost request2 = new HttpPost(loginUri);
      try {
        request2.addHeader("Referer", url);
        final NameValuePair[] data = {new BasicNameValuePair("j_username", user), new BasicNameValuePair("j_password", password)};
        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(data));
        request2.setEntity(entity);
        final HttpResponse response = httpclient.execute(request2);
        final String result = getResultText(response);
        // Any response text containing "failed" counts as a rejected login.
        if (result.contains("failed")) {
          throw new SOAPException("Unauthorized");
        }
        locationHeader = response.getFirstHeader("Location");
      } finally {
        request2.abort();
      }
      final String location;
      if (locationHeader == null) {
        location = getURL();
      } else {
        location = locationHeader.getValue();
      }
      final HttpGet request3 = new HttpGet(location);
      try {
        httpclient.execute(request3);
      } finally {
        request3.abort();
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private String getResultText(final HttpResponse response) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final InputStream in = response.getEntity().getContent();
    int c;
    while ((c = in.read()) != -1) {
      out.write(c);
    }
    out.close();
    return new String(out.toByteArray());
  }

  /**
   * Get cookies. If the server requires cookies for operation they can be used
   * for instantiating a new client.
   * @return Cookies
   */
  @Override
  public Cookies getCookies() {
    // Passing the result to the Cookies constructor of another instance restores this session
    // there.
    final Cookies cookies = new Cookies();
    final CookieStore store = httpclient.getCookieStore();
    for (Cookie cookie : store.getCookies()) {
      cookies.set(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath());
    }
    return cookies;
  }

  private static String parseDomain(final String user) {
    if (user == null) {
      return null;
    }
    // The Java literal stands for two backslash characters; parseUser skips both with index + 2.
    int index = user.indexOf("\\\\");
    if (index == -1) {
      return null;
    }
    return user.substring(0, index);
  }

  private static String parseUser(final String user) {
    if (user == null) {
      return null;
    }
    int index = user.indexOf("\\\\");
    if (index == -1) {
      return user;
    }
    return user.substring(index + 2);
  }

  @Override
  public Reader send(String envelope, String function) throws SOAPException {
    HttpPost request = null;
    try {
      request = new HttpPost(getURL());
      request.addHeader("SOAPAction", function);
      request.addHeader("Cache-Control", "no-cache");
      // Gzip is requested here, but the 200 branch unwraps the body only when Content-Encoding
      // says gzip.
      request.addHeader("Accept-Encoding", "gzip");
      final StringEntity entity = new StringEntity(envelope, "application/soap+xml", "UTF-8");
      request.setEntity(entity);
      final HttpResponse response = httpclient.execute(request);
      final HttpEntity result = response.getEntity();
      final int status = response.getStatusLine().getStatusCode();
      // Any status other than 200 aborts the request at once, since its body is never read before
      // the exception below.
      if (status != 200) {
        request.abort();
      }
      final Reader reader;
      switch (status) {
      case 200:
        String charset = "UTF-8";
        final Header contentTypeHeader = result.getContentType();
        if (contentTypeHeader != null) {
          final String contentType = contentTypeHeader.getValue();
          // The value after "charset=" up to any ";" is taken, so "text/xml; charset=UTF-8" gives "UTF-8".
          final int index = contentType.indexOf("charset=");
          if (index != -1) {
            // Quotes are stripped and whitespace trimmed, so charset="ISO-8859-1" yields
            // ISO-8859-1; without a charset parameter UTF-8 stays.
            charset = contentType.substring(index + 8).split(";")[0].replace("\"", "").trim();
          }
        }
        // The request is not aborted on this path; the stream is handed to AbortInputStream
        // together with the request.
        InputStream in = result.getContent();
        in = new AbortInputStream(in, request);
        final Header encodingHeader = response.getFirstHeader("Content-Encoding");
        if (encodingHeader != null) {
          final String encoding = encodingHeader.getValue();
          if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
          }
        }
        if(debug) {
          // Runs after decompression, so the decompressed reply is printed.
          in=debug(in);
        }
        reader = new InputStreamReader(in, charset);
        break;
      case 401: // Fall through to 403
      case 403:
        throw new SOAPException("Unauthorized");
      case 408:
        // Timeout
        throw new SOAPException("Connection timeout");
      default:
        throw new SOAPException("Server error (" + status + ")");
      }
      return reader;
    } catch (ProtocolException pe) {// invalid request/response ocured
      throw new SOAPException("Invalid Protocol", pe);
    } catch (MalformedURLException mue) { // e.g. URL is not valid
      throw new SOAPException("Target URI not valid", mue);
    } catch (IOException ioe) { // e.g.-->I/O Problems
      throw new SOAPException("Connection error", ioe);
    } catch (SOAPException e) {
      throw e;
    } catch (Throwable e) {
      throw new SOAPException(e.getMessage() , e);
    }
  }
  
  private InputStream debug(InputStream in) throws IOException {
    // Reads the whole stream into memory, prints it with the platform charset, and returns a new
    // stream over the same bytes so the caller still reads the full reply.
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    int i=0;
    while((i=in.read())!=-1) {
      out.write(i);
    }
    System.out.println(new String(out.toByteArray()));
    return new ByteArrayInputStream(out.toByteArray());
  }
}
