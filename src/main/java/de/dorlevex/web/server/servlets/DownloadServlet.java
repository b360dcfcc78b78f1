/*
 * Serves a small HTML page holding one centered link built from the text and url request
 * parameters. Both values are HTML-escaped, and the link target is first filtered so that only
 * relative or http(s) URLs are kept.
 */
package de.dorlevex.web.server.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class DownloadServlet extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String text = request.getParameter("text");
    String url = request.getParameter("url");
    
    StringBuffer buffer = new StringBuffer();
    buffer.append("<html>");
    buffer.append("<div style=\"width: 100%; text-align: center; font-size: 12px; font-family: Arial;\">");
    // Escaping comes after the scheme filter, so both the '#' replacement and kept URLs are
    // escaped before entering the attribute.
    buffer.append("<a style=\"color: black;\" href=\"" + escapeHtml(linkTarget(url)) + "\">");
    buffer.append(escapeHtml(text));
    buffer.append("</a>");
    buffer.append("</div>");
    buffer.append("</html>");
    
    response.setContentType("text/html; charset=utf8");
    response.getWriter().write(buffer.toString());
  }

  /**
   * Returns the link target for the argument URL. Relative URLs and
   * http(s)-URLs are kept, URLs with any other scheme are replaced by "#".
   */
  private static String linkTarget(String url) {
    // A null url stays null, and escapeHtml then renders it as the text null.
    if (url == null) {
      return null;
    }
    String value = url.trim();
    int colon = value.indexOf(':');
    // Without a colon there is no scheme, so the value is treated as relative and kept.
    if (colon == -1) {
      return url;
    }
    String prefix = value.substring(0, colon);
    // A '/', '?' or '#' before the first colon means the colon belongs to a path, query or
    // fragment, as in /a?b:c, so no scheme is present.
    if (prefix.indexOf('/') != -1 || prefix.indexOf('?') != -1 || prefix.indexOf('#') != -1) {
      return url;
    }
    StringBuilder scheme = new StringBuilder(prefix.length());
    for (int i = 0; i < prefix.length(); i++) {
      char c = prefix.charAt(i);
      // Characters up to and including space are dropped before comparing, so a scheme with
      // embedded tabs or line breaks is still recognized. For example, ftp:x is replaced with #,
      // while HTTPS:x is kept.
      if (c > ' ') {
        scheme.append(c);
      }
    }
    String name = scheme.toString();
    if ("http".equalsIgnoreCase(name) || "https".equalsIgnoreCase(name)) {
      return url;
    }
    return "#";
  }

  /**
   * Escapes HTML special characters of a request parameter.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return "null";
    }
    StringBuilder result = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        case '\'': result.append("&#39;"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }
}
