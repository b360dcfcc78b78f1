/*
 * Lists the session manager's sessions as rows of id, user, last activity, locale and license
 * number, sorted by session id through a TreeMap. A session whose fields cannot be read, for
 * example one with a null locale, is left out instead of failing the whole list.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.data.SessionInfo;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Web-Service Object for retrieving list of sessions<br>
 *
 */
public class ListSessionsImpl extends ServiceWorker {

  private SessionInfo[] _result;
  /**
   * Constructor
   */
  public ListSessionsImpl() {
    super("List sessions");
  }

  /**
   * Lists Sessions<br>
   * Throws: Throwable
   */
  public void perform(IOlapProcess process) throws Throwable {
    ISessionManager sessionManager = Engine.getConfig().getSessionManager();
    Collection<Session> sessionCollection = sessionManager.getSessions();
    // One formatter with medium date and time in the default locale serves every row.
    DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    int i = 0;
    Map<String,SessionInfo> result = new TreeMap<String,SessionInfo>();
    for (Session session : sessionCollection) {
      try {
        SessionInfo info = new SessionInfo();
        info.id = session.getId();
        info.user = session.getUser();
        info.lastactivity = formatter.format(session.getLastActivity());
        info.language = session.getLocale().toString();
        // The license number is shown as upper-case hex; for example, 4096 becomes "1000".
        info.usedLicense = Integer.toHexString(session.getLicenseNumber()).toUpperCase();
        i++;
        // A row is stored only after all of its fields are set, so a session that fails partway
        // leaves no partial row.
        result.put(info.id, info);
      } catch (Throwable th) {
        // Sessions that cannot be read are skipped.
      }
    }
    _result = result.values().toArray(new SessionInfo[0]);
  }
  
  public SessionInfo[] getResult() {
    return _result;
  }
}
