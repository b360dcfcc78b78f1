/*
 * Assembles the start screen content as a vertical stack: a header with logo and product version,
 * a subtitle, then five entries that start or stop the server, launch the workbench, open the web
 * application in a browser, or exit. Each entry's click handler runs its action directly on the
 * event thread, and any failure is only printed as a stack trace, with nothing shown to the user.
 * loadIcon and findExecutable are static helpers used for the header image and the workbench
 * launch.
 */
package de.dorlevex.firststeps;

import de.dorlevex.lang.I18N;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class FirstStepsPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public FirstStepsPanel() {
    String productName = VersionInfo.getProject();
    String workbenchName = VersionInfo.getWorkbenchName();
    String mainVersion = VersionInfo.getVersion();
    String webContext = VersionInfo.getWebContext();

    // The stack is filled top to bottom in the order of the add calls below.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    setBackground(Color.WHITE);

    add(new HeaderPanel(loadIcon(VersionInfo.getLogo()), productName + " " + mainVersion));

    add(new TitlePanel(I18N.get("firststeps.subtitle", productName)));

    add(new FirstStepsItem(I18N.get("firststeps.startserver.title", productName), I18N.get("firststeps.startserver.text", productName),
      new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          try {
            // The path is relative to the process's current working directory, so the batch files
            // are found only when the application is started from the installation folder.
            File workingDir = new File("start");
            // Throwing here jumps to the catch below, which prints the localized message.
            if (!workingDir.exists()) throw new Exception(I18N.get("firststeps.error.directory", workingDir.toString()));
            File executable = new File(workingDir, "StartServer.bat");
            if (!executable.exists()) throw new Exception(I18N.get("firststeps.error.executable", executable.toString()));
            // exec starts the batch file as a separate process and does not wait for it to finish.
            Runtime.getRuntime().exec(new String[] { executable.getAbsolutePath() });
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }));

    add(new FirstStepsItem(I18N.get("firststeps.stopserver.title", productName), I18N.get("firststeps.stopserver.text", productName),
      new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          try {
            File workingDir = new File("start");
            if (!workingDir.exists()) throw new Exception(I18N.get("firststeps.error.directory", workingDir.toString()));
            // Same checks as the start entry, but it runs StopServer.bat from the same folder.
            File executable = new File(workingDir, "StopServer.bat");
            if (!executable.exists()) throw new Exception(I18N.get("firststeps.error.executable", executable.toString()));
            Runtime.getRuntime().exec(new String[] { executable.getAbsolutePath() });
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }));

    add(new FirstStepsItem(I18N.get("firststeps.startworkbench.title", productName, workbenchName), I18N.get("firststeps.startworkbench.text",
      productName, workbenchName), new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        try {
          // findExecutable repeats this directory check and also fails when the folder holds no
          // .exe file.
          File workingDir = new File("tools/workbench/").getAbsoluteFile();
          if (!workingDir.exists()) throw new Exception(I18N.get("firststeps.error.directory", workingDir.toString()));
          String executable = findExecutable("tools/workbench/");
          Runtime.getRuntime().exec(new String[] { executable });
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }));

    add(new FirstStepsItem(I18N.get("firststeps.openweb.title", productName), I18N.get("firststeps.openweb.text", productName),
      new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          try {
            // The browser is pointed at port 8080 on the local machine, with the context from
            // VersionInfo appended.
            String url = "http://localhost:8080/" + webContext;
            Desktop.getDesktop().browse(URI.create(url));
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }));

    // A null description gives this entry an empty text area.
    add(new FirstStepsItem(I18N.get("firststeps.exit.title", productName), null, new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Ends the JVM immediately; no cleanup runs.
        System.exit(0);
      }
    }));
  }

  /**
   * Works like FirstStepsFrame.loadIcon but returns the ImageIcon itself, for use in a JLabel;
   * null means the header shows no image.
   */
  public static Icon loadIcon(String path) {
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
      return new ImageIcon(out.toByteArray());
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Returns the absolute path of the first entry whose name ends in .exe, in the order listFiles
   * reports; for a folder holding readme.txt and workbench.exe it returns the path of
   * workbench.exe. Throws if the folder is missing or no such file is found.
   */
  public static String findExecutable(String folder) throws Exception {
    File workingDir = new File(folder).getAbsoluteFile();
    if (!workingDir.exists()) throw new Exception(I18N.get("firststeps.error.directory", workingDir.toString()));
    File[] files = workingDir.listFiles();
    for (int n = 0; n < files.length; n++) {
      File file = files[n];
      if (file.getName().endsWith(".exe")) return file.getAbsolutePath();
    }
    throw new Exception(I18N.get("firststeps.error.executable", folder));
  }
}
