/*
 * Base for servlets that write a byte-array body, gzip-compressing it when the client accepts
 * gzip.
 */
package de.dorlevex.web.server.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BasicServlet extends HttpServlet {
  private static final int COMPRESSION_LEVEL = -1;

  protected void send(HttpServletRequest request, HttpServletResponse response, byte[] data) throws IOException {
    String accept = request.getHeader("Accept-Encoding");
    boolean isPdf = request.getServletPath().endsWith(".pdf"); // PDFs are never gzipped
    // Compression applies only when the servlet path does not end in .pdf and the body exceeds 256
    // bytes. Otherwise the bytes go out uncompressed with an exact Content-Length.
    if (!isPdf && accept != null && accept.contains("gzip") && data.length > 256) {
      response.addHeader("Content-Encoding", "gzip");
      GZIPOutputStreamEx gzipOut = new GZIPOutputStreamEx(response.getOutputStream(), COMPRESSION_LEVEL);
      try {
        gzipOut.write(data);
      } finally {
        // Closing finishes the gzip stream. No Content-Length is set because the compressed size
        // is not known in advance.
        gzipOut.close();
      }
    } else {
      response.setContentLength(data.length);
      response.getOutputStream().write(data);
    }
  }
}
