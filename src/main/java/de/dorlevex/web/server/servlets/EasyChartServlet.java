/*
 * Chart servlet that serves charts as PNG images and wraps each incoming request so that chart
 * data comes through a query service. The query service is located once in init and shared by all
 * requests.
 */
package de.dorlevex.web.server.servlets;

import com.objectplanet.chart.ChartServlet;
import com.objectplanet.image.PngEncoder;

import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.transform.request.CachedEasyChartRequest;
import de.dorlevex.ws.interfaces.QueryService;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EasyChartServlet extends ChartServlet {
  private QueryService queryService;

  /* (non-Javadoc)
   * @see com.objectplanet.chart.ChartServlet#init()
   */
  @Override
  public void init() throws ServletException {
    super.init();
    queryService = QueryServiceLocator.locate();
  }

  /* (non-Javadoc)
   * @see com.objectplanet.chart.ChartServlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
   */
  @Override
  public synchronized void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // The method is synchronized, so one instance handles one chart request at a time.
    super.service(new CachedEasyChartRequest(queryService, (HttpServletRequest) request), response);
  }

  /* (non-Javadoc)
   * @see com.objectplanet.chart.ChartServlet#encodeChartImage(java.awt.Image, int, int, java.io.OutputStream, javax.servlet.ServletResponse)
   */
  protected void encodeChartImage(Image image, int w, int h, OutputStream out, ServletResponse res) throws IOException {
    // Set the content type
    res.setContentType("image/png");
    // Encode it as PNG
    PngEncoder encoder = new PngEncoder();
    encoder.encode(image, out);
    // Flushing sends the encoded bytes without waiting for the stream to be closed.
    out.flush();
  }

}
