/*
 * Computes a challenge code for a license code by parsing it into a license key and, unless that
 * key needs no unlock, wrapping it in a challenge key whose text becomes the result.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.license.impl.ChallengeKey;
import de.dorlevex.server.license.impl.LicenseKeyImpl;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

/**
 * Implementation for GetChallengeCode Service<br>
 *
 */
public class GetChallengeCodeImpl extends ServiceWorker {

  private String _licenseCode;
  /**
   * Stays null when perform returns early for a key without unlock, or when perform has not run.
   */
  private String _result;

  /**
   * Constructor
   */
  public GetChallengeCodeImpl(String licenseCode) {
    super("Get Challenge Code");
    _licenseCode = licenseCode;
  }

  public boolean needsProcess() {
    return false;
  }

  /**
   * Performs GetChallengeCode Operation<br>
   * Leaves the result empty for licenses that need no unlock.
   */
  public void perform(IOlapProcess process) throws Throwable {
    LicenseKey licenseKey = new LicenseKeyImpl(_licenseCode);
    if (licenseKey.isWithoutUnlock()) return;
    ChallengeKey key = new ChallengeKey(licenseKey, (byte) 0x1f);
    _result = key.getKey();
  }

  public String getResult() {
    return _result;
  }
}
