/*
 * Holds the fixed product data read by the start screen: names, version, logo resource and web
 * context, plus build date and number.
 */
package de.dorlevex.firststeps;

import java.util.Date;

public class VersionInfo {

  /**
   * The value is milliseconds since the epoch.
   */
  private static Date    buildDate     = new Date(Long.parseLong("1372680673944"));
  private static String  workbenchName = "dorleVex Workbench";
  /**
   * Used by loadIcon as a name under de/dorlevex/firststeps/.
   */
  private static String  logo          = "logo.gif";
  /**
   * FirstStepsPanel appends this to the local server address when opening the browser.
   */
  private static String  webContext    = "/iolap";
  private static String  project       = "dorleVex";
  private static String  version       = "3.1";

  public static final Date getBuildDate() {
    return buildDate;
  }

  public static final int getBuildNumber() {
    // Parses the literal on each call, so the result is always 213.
    return Integer.parseInt("213");
  }

  public static final String getWorkbenchName() {
    return workbenchName;
  }

  public static final String getLogo() {
    return logo;
  }

  public static final String getWebContext() {
    return webContext;
  }

  public static final String getProject() {
    return project;
  }

  public static final String getVersion() {
    return version;
  }
}
