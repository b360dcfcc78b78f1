/*
 * Adds a license code and its response code to the engine's license pool without needing a
 * process, then writes an event log entry with both codes and the elapsed time.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

/**
 * Implementation for AddLicense Service<br>
 *
 */
public class AddLicenseImpl extends ServiceWorker {

  /**
   * License and response codes are kept from construction until perform passes them to the pool
   * and joins them with a slash for the log text.
   */
  private String _licenseCode;
  private String _responseCode;

  /**
   * Constructor
   */
  public AddLicenseImpl(String licenseCode, String responseCode) {
    super("Adding license");
    _licenseCode = licenseCode;
    _responseCode = responseCode;
  }

  public boolean needsProcess() {
    return false;
  }

  /**
   * Adds an Olap License<br>
   * Failures are written to the event log and not passed on.
   */
  public void perform(IOlapProcess process) throws Throwable {
    // The start time is taken before the pool call, so the success entry and the failure entry
    // both report how long the attempt took.
    long _startTime = System.currentTimeMillis();
    try {
      Engine.getLicensePool().addLicense(_licenseCode, _responseCode);
      EventLog.log(
          10400,
          process.getSession(),
          null,
          null,
          _licenseCode + "/" + _responseCode,
          System.currentTimeMillis() - _startTime);
    } catch (Throwable th) {
      EventLog.log(
          10400,
          process.getSession(),
          null,
          null,
          _licenseCode + "/" + _responseCode,
          System.currentTimeMillis() - _startTime,
          th);
    }
  }
}
