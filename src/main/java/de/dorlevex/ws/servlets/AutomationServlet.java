/*
 * Ties the engine's lifecycle to the servlet container: init starts Engine with a new
 * EngineConfiguration and destroy stops it.
 */
package de.dorlevex.ws.servlets;

import de.dorlevex.server.Engine;
import de.dorlevex.ws.engineconfig.EngineConfiguration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class AutomationServlet extends HttpServlet {
  public void init(ServletConfig config) throws ServletException {
    Engine.start(new EngineConfiguration());
  }
  
  public void destroy() {
    Engine.stop();
  }
}
