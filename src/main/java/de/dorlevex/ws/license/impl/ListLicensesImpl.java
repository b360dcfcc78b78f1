/*
 * Builds one report row for each license in the engine's pool, combining the key's own data with
 * the current session count for its license id and the users the pool has assigned to it. Rows are
 * collected in a TreeMap keyed by license code, so the result is sorted by code, and a repeated
 * code keeps only the last row.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.license.LicensePool;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.data.LicenseInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Web-Service Object for retrieving list of licenses<br>
 *
 */
public class ListLicensesImpl extends ServiceWorker {

  private LicenseInfo[] _result;
  /**
   * Constructor
   */
  public ListLicensesImpl() {
    super("List licenses");
  }

  /**
   * Lists licenses<br>
   * Throws: Throwable
   */
  public void perform(IOlapProcess process) throws Throwable {
    LicensePool pool = Engine.getLicensePool();
    DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    LicenseKey[] licenses = pool.getLicenses();
    Map<String,LicenseInfo> result = new TreeMap<String, LicenseInfo>();
    for (int i = 0; i < licenses.length; i++) {
      LicenseInfo info = new LicenseInfo();
      info.licensecode = licenses[i].buildKey();
      // The license id is shown as upper-case hex; for example, id 255 becomes "FF".
      info.licensenumber = Integer.toHexString(licenses[i].getLicenseId()).toUpperCase();
      // Long.MAX_VALUE marks a license without an end date; any other end is a millisecond time,
      // formatted with medium date and time in the default locale.
      if (licenses[i].getLicenseEnd() == Long.MAX_VALUE) {
        info.expires = "Never";
      } else {
        info.expires = formatter.format(new Date(licenses[i].getLicenseEnd()));
      }
      info.size = licenses[i].getMaxUsers();
      info.used = Engine.getConfig().getSessionManager().getSessionCount(licenses[i].getLicenseId());
      info.type = getTypeName(licenses[i].getType());
      info.named = licenses[i].isNamed();
      info.users = pool.getAssignedUsers(licenses[i]);
      result.put(info.licensecode, info);
    }
    _result = result.values().toArray(new LicenseInfo[0]);
  }
  
  public LicenseInfo[] getResult() {
    return _result;
  }


  /**
   * Maps type bytes 0, 1 and 2 to Admin, Power and Thin; any other value leaves the row's type
   * null.
   */
  private String getTypeName(byte licenseType) {
    switch (licenseType) {
      case 0:
        return "Admin";
      case 1:
        return "Power";
      case 2:
        return "Thin";
    }
    return null;
  }
}
