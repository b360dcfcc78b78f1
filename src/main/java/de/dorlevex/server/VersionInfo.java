/*
 * Fixed build identification: project name, version and build date are held in static fields, and
 * the build number is hard-coded. Engine logs the project and build number at start.
 */
package de.dorlevex.server;

import java.util.Date;

/**
 * Class to identify current version and build of the server
 */
public class VersionInfo
{
  private static Date buildDate = new Date(1372178778567L);
  private static String project = "dorleVex Server";
  private static String version = "3.1";

  public final static Date getBuildDate()
  {
    return buildDate;
  }

  public final static int getBuildNumber()
  {
    return 3071;
  }

  public final static String getProject()
  {
    return project;
  }

  public final static String getVersion()
  {
    return version;
  }
}
