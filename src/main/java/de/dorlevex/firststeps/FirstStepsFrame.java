/*
 * Builds the application's main window: it reads the product name and logo name from VersionInfo,
 * decodes the logo from the classpath for the window icon, fills the frame with a FirstStepsPanel
 * and centers it on screen. Closing the window ends the whole process, and the frame cannot be
 * resized away from its packed size.
 */
package de.dorlevex.firststeps;

import de.dorlevex.lang.I18N;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class FirstStepsFrame extends JFrame {

  private static final long serialVersionUID = 1L;

  public FirstStepsFrame() {
    String productName = VersionInfo.getProject();
    setIconImage(loadIcon(VersionInfo.getLogo()));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle(I18N.get("firststeps.title", productName));
    setResizable(false);
    setContentPane(new FirstStepsPanel());
    // pack must run before the centering below, because the location is computed from the packed
    // width and height.
    pack();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // For a 1920x1080 screen and a 600x400 frame this gives x = 960 - 300 = 660 and y = 540 - 200
    // = 340.
    setLocation((int) (screen.getWidth() / 2 - getWidth() / 2), (int) (screen.getHeight() / 2 - getHeight() / 2));
  }

  /**
   * Copies the named resource from de/dorlevex/firststeps/ into memory one byte at a time and
   * decodes it as an image; returns null when the resource is missing or reading fails.
   */
  public static Image loadIcon(String path) {
    try {
      path = "de/dorlevex/firststeps/" + path;
      InputStream in = FirstStepsPanel.class.getClassLoader().getResourceAsStream(path);
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (;;) {
        int c = in.read();
        if (c == -1) break;
        out.write(c);
      }
      in.close();
      out.close();
      return new ImageIcon(out.toByteArray()).getImage();
    } catch (IOException e) {
      return null;
    }
  }
}
