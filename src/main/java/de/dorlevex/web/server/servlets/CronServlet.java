/*
 * Starts the periodic automation job when the servlet is initialized and stops it when the servlet
 * is destroyed.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.web.server.cron.CronTimerTask;
import de.dorlevex.web.server.transform.BasicDocTransformer;
import de.dorlevex.web.server.util.EnvironmentHelper;

import java.util.Timer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class CronServlet extends HttpServlet {
  private static final int WAIT_TIME = 60000;

  private Timer cronTimer;

  private CronTimerTask cronTask;

  public void init(ServletConfig config) throws ServletException {
    try {
      EnvironmentHelper.cacheAll();
      BasicDocTransformer.init(EnvironmentHelper.getInternalWebUrl(), ResourceLoaderImpl.getInstance(), new CachedRequestBuilder(), EnvironmentHelper.getFontFolder());
      // Start cron thread
      cronTimer = new Timer("dorleVex Web-Automation Timer", true);
      cronTask = new CronTimerTask(config.getServletContext());
      // The first run comes after 60 seconds, then one every 60 seconds. The timer thread is a
      // daemon, so it does not keep the JVM alive.
      cronTimer.schedule(cronTask, WAIT_TIME, WAIT_TIME);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public void destroy() {
    // A run in progress starts no further jobs.
    cronTask.terminate();
    // Cancelling discards all future scheduled runs of the task.
    cronTimer.cancel();
  }
}
