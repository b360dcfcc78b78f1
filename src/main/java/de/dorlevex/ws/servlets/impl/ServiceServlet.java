/*
 * Exposes one service interface as a SOAP endpoint over HTTP, with subclasses supplying only a
 * name, the interface and an implementation class. The first GET or POST lazily builds the
 * dispatcher, port and implementation instance in initSoap. It uses that request's scheme, host,
 * port and paths as the endpoint location. POST bodies are decoded with the charset from
 * Content-Type and dispatched; the reply is buffered in memory, optionally gzipped, and written
 * with an exact length. Each request is bound to ThreadContext for its duration and unbound in
 * finally.
 */
package de.dorlevex.ws.servlets.impl;

import de.dorlevex.server.log.Log;
import de.dorlevex.ws.ThreadContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import soaprmi.port.Port;
import soaprmi.server.Services;
import soaprmi.soaprpc.SoapDispatcher;
import soaprmi.soaprpc.SoapServices;
import soaprmi.soaprpc.SoapServletDispatcher;

public abstract class ServiceServlet extends HttpServlet {
  public static final String DEFAULT_CHARSET = "UTF-8";

  private String _serviceName = null;
  private Class<?> _serviceClass = null;
  private Class<?> _serviceImplClass = null;
  
  private Object _service = null;
  /**
   * Volatile so every thread sees the published dispatcher; since initSoap assigns it last, a
   * non-null value means the port and service are already set.
   */
  private volatile SoapDispatcher _dsptr = null;
  private Port _port = null;
  
  public ServiceServlet(String serviceName, Class<?> serviceClass, Class<?> serviceImplClass) {
    _serviceName = serviceName;
    _serviceClass = serviceClass;
    _serviceImplClass = serviceImplClass;
  }
  
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }
  
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    try {
      // Binds the request and response for code reached during handling; the finally block always
      // removes them again.
      ThreadContext.setRequest(req, res);
      // Creates the HTTP session if none exists yet, as the servlet API specifies, before any
      // service code runs.
      req.getSession();
      if (_dsptr == null) {
        // initialize on this (start) request
        initSoap(req);
      }
      Writer out = res.getWriter();
      SoapServices.getDefault().createStartpoint(_port);
      String wsdl = null;
      res.setContentType("text/xml; charset="+DEFAULT_CHARSET.toLowerCase());
      out.write(wsdl);
    }
    catch (Throwable e) {
      throw new ServletException("Unable to generate WSDL", e);
    }
    finally {
      ThreadContext.removeRequest();
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    try {
      // Same per-request binding as in doGet, undone in finally even when dispatch fails.
      ThreadContext.setRequest(req, res);
      req.getSession();
      // Unsynchronized fast check; initSoap repeats it under its lock so only one thread builds
      // the port.
      if (_dsptr == null) {
        // initialize on this (start) request
        initSoap(req);
      }
      
      Hashtable<String, String> bag = new Hashtable<String, String>();
      // Servlet path "/RepositoryService" plus path info "/x" gives "/RepositoryService/x"; null
      // path info adds nothing.
      String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
      bag.put("provides.path", path);
      
      String inputCharset = DEFAULT_CHARSET;
      String contentType = req.getContentType();
      if (contentType != null) {
        // Example: 'text/xml; charset="utf-8"; action=x' becomes '"utf-8"; action=x', is cut at
        // ';', trimmed and unquoted to "utf-8". Without a charset parameter, UTF-8 is used.
        int csIdx = contentType.indexOf("charset=");
        if (csIdx != -1) {
          inputCharset = contentType.substring(csIdx + "charset=".length());
          int endIdx = inputCharset.indexOf(';');
          if (endIdx != -1) {
            inputCharset = inputCharset.substring(0, endIdx);
          }
          inputCharset = inputCharset.trim();
          // The length check keeps a lone quote character from reaching substring(1, 0), which
          // would throw.
          if (inputCharset.length() > 1 && inputCharset.startsWith("\"") && inputCharset.endsWith("\"")) {
            inputCharset = inputCharset.substring(1, inputCharset.length() - 1).trim();
          }
        }
      }
      
      Reader reader = new InputStreamReader(req.getInputStream(), inputCharset);
      String acceptEncoding = req.getHeader("Accept-Encoding");
      boolean useGzip = false;
      if (acceptEncoding != null) {
        // Any occurrence of "gzip" in the header turns compression on; quality values are not
        // weighed.
        useGzip = acceptEncoding.indexOf("gzip") != -1;
      }
      // The whole reply is buffered so Content-Length can be set to the exact byte count.
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      OutputStream out = bOut;
      GZIPOutputStream zOut = null;
      if (useGzip) {
        // The header has to be set before any body bytes reach the response.
        res.addHeader("Content-Encoding", "gzip");
        zOut = new GZIPOutputStream(out);
        out = zOut;
      }
      Writer writer = new OutputStreamWriter(out, DEFAULT_CHARSET);
      try {
        _dsptr.dispatch(reader, writer, bag);
        // Pushes the writer's buffered characters into the gzip or byte stream before the gzip
        // stream is finished.
        writer.flush();
      } finally {
        if (zOut != null) {
          // finishes the gzip data and frees the deflater; bOut stays readable
          zOut.close();
        }
      }
      bOut.flush();
      byte[] data = bOut.toByteArray();
      res.setContentType("application/soap+xml" + ";charset="+DEFAULT_CHARSET.toLowerCase());
      // With gzip on, this is the compressed size.
      res.setContentLength(data.length);
      res.getOutputStream().write(data);
      res.getOutputStream().flush();
    }
    catch (Throwable ex) {
      // Every failure is printed and rethrown as a ServletException carrying the original cause.
      ex.printStackTrace();
      throw new ServletException(ex.getMessage(), ex);
    }
    finally {
      ThreadContext.removeRequest();
    }
  }
  
  /**
   * Synchronized, with a re-check at the top, so concurrent first requests build only one
   * dispatcher.
   */
  private synchronized void initSoap(HttpServletRequest req) throws ServletException, IOException {
    if (_dsptr != null) {
      return;
    }
    try {
      String _location = req.getScheme()+"://"+req.getServerName()+":"+
          req.getServerPort()+req.getContextPath()+req.getServletPath();
      
      Services services = SoapServices.newInstance();
      SoapDispatcher dsptr = new SoapServletDispatcher(_location);
      services.addDispatcher(dsptr);
      // Needs a public no-argument constructor on the implementation class.
      _service = _serviceImplClass.newInstance();
      _port = services.createPort(_serviceName, _serviceClass, _service);
      // Published last so other threads never see a dispatcher whose port is still missing.
      _dsptr = dsptr;
      Log.info("Service " + _location + " started successfully");
    }
    catch (Exception ex) {
      // On failure _dsptr stays null, so the next request tries initialization again.
      throw new ServletException("Unable to initialize SOAP port", ex);
    }
  }
}
