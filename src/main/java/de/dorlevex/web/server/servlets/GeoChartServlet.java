/*
 * Renders a geographic chart for each request, either as a PNG image or, when the imageMap
 * parameter is exactly "true", as an HTML image map. The query service is located once in init.
 * Every request gets a new CachedRequest and a generator for the repository path. Both outputs are
 * sent with Cache-Control: no-cache.
 */
package de.dorlevex.web.server.servlets;

import com.objectplanet.image.PngEncoder;

import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.transform.GeoChartGenerator;
import de.dorlevex.web.server.transform.request.CachedRequest;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.ws.interfaces.QueryService;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeoChartServlet extends HttpServlet {
  private QueryService queryService;

  /* (non-Javadoc)
   * @see javax.servlet.GenericServlet#init()
   */
  @Override
  public void init() throws ServletException {
    super.init();
    queryService = QueryServiceLocator.locate();
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      CachedRequest cachedRequest = new CachedRequest(queryService, request);
      GeoChartGenerator generator = new GeoChartGenerator(EnvironmentHelper.getRepositorypath());
      OutputStream out = response.getOutputStream();
      String imageMap = request.getParameter("imageMap");
      // Only the exact lowercase string "true" selects the image map; any other value, or a
      // missing parameter, yields the image.
      if ("true".equals(imageMap)) {
        String result = generator.createImageMap(cachedRequest);
        response.setContentType("text/html");
        response.addHeader("Cache-Control", "no-cache");
        // getBytes uses the platform default charset.
        out.write(result.getBytes());
      } else {
        BufferedImage image = generator.createImage(cachedRequest, null);
        response.setContentType("image/png");
        response.addHeader("Cache-Control", "no-cache");
        // Encode it as PNG
        PngEncoder encoder = new PngEncoder();
        encoder.encode(image, out);
      }
      out.flush();
    } catch (IOException e) {
      // Don't wrap I/O exceptions
      throw e;
    } catch (Exception e) {
      // Wrap all other exceptions
      throw new ServletException(e);
    }
  }
}
