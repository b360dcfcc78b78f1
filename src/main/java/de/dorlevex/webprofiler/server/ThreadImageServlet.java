/*
 * Renders the session's thread profile as a PNG timeline: a header row with time ticks and minute
 * labels, then one row per sampled thread in which each state sample is a coloured bar and a black
 * line traces its CPU usage. It reads the ThreadProfiler that ProfilerServiceImpl stored in the
 * session, taking the width from getThreadInfos and the bars from getStates.
 */
package de.dorlevex.webprofiler.server;

import de.dorlevex.webprofiler.shared.StateInfo;
import de.dorlevex.webprofiler.shared.ThreadInfo;
import de.dorlevex.webprofiler.shared.ThreadInfos;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ThreadImageServlet extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    HttpSession session = req.getSession();
    ThreadProfiler profiler = (ThreadProfiler) session.getAttribute("onlineprofiler.threadProfiler");
    if (profiler == null)
    {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    ThreadInfos infos = profiler.getThreadInfos();
    final int barHeight = Integer.parseInt(req.getParameter("height"));
    // Rejects a row height below 1, a run shorter than one pixel, or an image too large for int
    // sizes or the unused heap.
    if (barHeight < 1 || infos.width < 1 || !fitsInMemory(infos.width, barHeight, infos.infos.length + 1))
    {
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // The header row plus one row per thread, plus one pixel; e.g. height 20 with 3 threads gives
    // 81.
    final int height = barHeight * (infos.infos.length + 1) + 1;
    BufferedImage img = new BufferedImage((int) infos.width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.drawRect(0, 0, (int)infos.width, height);
    final Color bgColor = new Color(0xEE, 0xEE, 0xEE);
    g.setColor(bgColor);
    g.fillRect(0, 0, (int)infos.width, barHeight);
    g.setColor(Color.LIGHT_GRAY);
    g.drawLine(0, 0, (int)infos.width - 1, 0);
    g.drawLine(0, barHeight - 1, (int)infos.width - 1, barHeight - 1);
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    // One pixel stands for 500 ms
    for (int x = 0; x < infos.width; x+=2)
    {
      g.setColor(Color.LIGHT_GRAY);
      // Stepping x by 2 advances t one whole second at a time; hour lines span the full height,
      // quarter hours start at y 4, minutes at y 8, and 15-second ticks at y 12 stay inside the
      // header.
      long t = (infos.start + x * 500) / 1000;
      if (t % 3600 == 0)
      {
        g.drawLine(x, 0, x, height - 1);
      }
      else
      if (t % (15 * 60) == 0)
      {
        g.drawLine(x, 4, x, height - 1);
      }
      else
      if (t % 60 == 0)
      {
        g.drawLine(x, 8, x, height - 1);
      }
      else
      if (t % 15 == 0)
      {
        g.drawLine(x, 12, x, barHeight - 1);
      }
      if (t % 60 == 0)
      {
        g.setColor(Color.BLACK);
        g.drawString(format.format(new Date(t * 1000)), x - 15, 15);
      }

    }
    int y = barHeight + 2;
    final int innerBarHeight = barHeight - 3;
    for (ThreadInfo info : infos.infos)
    {
      int lastY = innerBarHeight - 1;
      int lastX = -1;
      // getStates is non-null here because ThreadProfiler adds a state list for every thread it
      // puts into infos.
      for (StateInfo state : profiler.getStates(info.id))
      {
        g.setColor(bgColor);
        g.drawLine(0, y + barHeight - 2, (int) infos.width, y + barHeight - 2);
        int x = lastX;
        // Only the first sample is placed by its start time; later ones begin where the previous
        // bar ended, so rounding leaves no gaps.
        if (x < 0)
        {
          x = (int)(state.start - infos.start) / 500;
        }
        int width = Math.max(1, (int)(state.duration / 500));
        g.setColor(getBackground(state.state));
        g.fillRect(x , y, width, innerBarHeight);
        g.setColor(Color.BLACK);
        // Usage 0 maps to the row's bottom and 1 to its top; e.g. barHeight 20 gives
        // innerBarHeight 17, and usage 0.5 lands at 8.
        int curY = innerBarHeight - 1 - (int)((innerBarHeight - 1) * state.cpuUsage);
        g.drawLine(x, y + lastY, x + width - 1, y + curY);
        lastY = curY;
        lastX = x + width;
      }
      y += barHeight;
    }
    resp.setContentType("image/png");
    ImageIO.write(img, "PNG", resp.getOutputStream());
    resp.getOutputStream().flush();
  }

  private boolean fitsInMemory(long width, int barHeight, int rows)
  {
    // Computed in long so a large width or row count cannot overflow before the limit checks.
    long height = (long) barHeight * rows + 1;
    if (height > Integer.MAX_VALUE || width * height > Integer.MAX_VALUE)
    {
      return false;
    }
    Runtime runtime = Runtime.getRuntime();
    long available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    // Four bytes per ARGB pixel, compared with the heap not yet used: maximum minus committed plus
    // free.
    return width * height * 4 <= available;
  }

  // State codes as produced by ThreadProfiler.getState
  private Color getBackground(int state)
  {
    switch (state)
    {
      case ThreadInfo.STATE_NEW:
        return Color.BLUE;
      case ThreadInfo.STATE_RUNNING:
        return Color.GREEN;
      case ThreadInfo.STATE_WAITING:
        return Color.ORANGE;
      case ThreadInfo.STATE_TIMED_WAITING:
        return Color.YELLOW;
      case ThreadInfo.STATE_BLOCKED:
        return Color.RED;
      case ThreadInfo.STATE_TERMINATED:
        return Color.GRAY;
    }
    return Color.WHITE;
  }
}
