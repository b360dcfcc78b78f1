/*
 * Exposes license, session, role and chat operations as a SOAP service. Most operations build a
 * dedicated worker from their arguments and run it through the inherited perform method. Where
 * there is a result, it is read from the worker after perform has returned. The role-name getters
 * skip the worker path and read the names directly from the engine configuration, ping does
 * nothing, and getCookies returns null.
 */
package de.dorlevex.ws.license;

import de.dorlevex.server.Engine;
import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.BaseServiceImpl;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.license.impl.AddLicenseImpl;
import de.dorlevex.ws.license.impl.AssignUsersImpl;
import de.dorlevex.ws.license.impl.CheckLicensesImpl;
import de.dorlevex.ws.license.impl.EndSessionImpl;
import de.dorlevex.ws.license.impl.GetChallengeCodeImpl;
import de.dorlevex.ws.license.impl.GetChatMessagesImpl;
import de.dorlevex.ws.license.impl.IsAdministratorImpl;
import de.dorlevex.ws.license.impl.IsManagerImpl;
import de.dorlevex.ws.license.impl.IsPowerUserImpl;
import de.dorlevex.ws.license.impl.IsThinUserImpl;
import de.dorlevex.ws.license.impl.KillSessionImpl;
import de.dorlevex.ws.license.impl.ListLicensesImpl;
import de.dorlevex.ws.license.impl.ListSessionsImpl;
import de.dorlevex.ws.license.impl.RemoveLicenseImpl;
import de.dorlevex.ws.license.impl.SendChatMessageImpl;
import de.dorlevex.ws.license.impl.StartSessionImpl;

public class LicenseServiceImpl extends BaseServiceImpl implements LicenseService {

  /**
   * Returns without doing anything; a completed call only shows that the service was reached.
   */
  public void ping() throws SOAPException {
  }

  public Cookies getCookies() {
    return null;
  }

  /**
   * Read from the engine configuration on each call, without a worker or perform.
   */
  public String getAdminRoleName() throws SOAPException {
    return Engine.getConfig().getAdminRole();
  }

  public String getBasicRoleName() throws SOAPException {
    return Engine.getConfig().getUserRole();
  }

  public String getManagerRoleName() throws SOAPException {
    return Engine.getConfig().getManagerRole();
  }

  public String getPowerUserRoleName() throws SOAPException {
    return Engine.getConfig().getPowerUserRole();
  }

  public void addLicense(String licenseCode, String responseCode) throws SOAPException {
    AddLicenseImpl worker = new AddLicenseImpl(licenseCode, responseCode);
    // No result is read; the call succeeds if perform returns without an exception.
    perform(worker);
  }

  public String getChallengeCode(String licenseCode) throws SOAPException {
    GetChallengeCodeImpl worker = new GetChallengeCodeImpl(licenseCode);
    perform(worker);
    // The worker carries the result, so it is read only after perform has run it.
    return worker.getResult();
  }

  public void removeLicense(String licenseCode) throws SOAPException {
    RemoveLicenseImpl worker = new RemoveLicenseImpl(licenseCode);
    perform(worker);
  }

  public void checkLicenses() throws SOAPException {
    CheckLicensesImpl worker = new CheckLicensesImpl();
    perform(worker);
  }

  public LicenseInfo[] listLicenses() throws SOAPException {
    ListLicensesImpl worker = new ListLicensesImpl();
    perform(worker);
    return worker.getResult();
  }

  public void assignUsers(String licenseCode, String[] users) throws SOAPException {
    AssignUsersImpl worker = new AssignUsersImpl(licenseCode, users);
    perform(worker);
  }

  public String startSessionExt(int type, String localeCode, boolean restart, int clientVersion)
      throws SOAPException {
    // Only clients speaking protocol version 310 are accepted
    if (clientVersion != 310) {
      // Checked before any worker is created, so a mismatched client gets no session; for example
      // version 300 yields "Incompatible client version (300)".
      throw new SOAPException("Incompatible client version (" + clientVersion + ")");
    }
    // The argument order differs from this method's: locale code, then type, then restart;
    // clientVersion is not passed on.
    StartSessionImpl worker = new StartSessionImpl(localeCode, type, restart);
    perform(worker);
    return worker.getResult();
  }

  public void endSession() throws SOAPException {
    EndSessionImpl worker = new EndSessionImpl();
    perform(worker);
  }

  public SessionInfo[] listSessions() throws SOAPException {
    ListSessionsImpl worker = new ListSessionsImpl();
    perform(worker);
    return worker.getResult();
  }

  public void killSession(String killId) throws SOAPException {
    // killId goes to the worker unchanged; nothing here compares it with the caller's own session.
    KillSessionImpl worker = new KillSessionImpl(killId);
    perform(worker);
  }

  public boolean isManager() throws SOAPException {
    IsManagerImpl worker = new IsManagerImpl();
    perform(worker);
    // Answered by its own worker through perform, unlike the role-name getters, which read the
    // configuration directly.
    return worker.getResult();
  }

  public boolean isAdministrator() throws SOAPException {
    IsAdministratorImpl worker = new IsAdministratorImpl();
    perform(worker);
    return worker.getResult();
  }

  public boolean isPowerUser() throws SOAPException {
    IsPowerUserImpl worker = new IsPowerUserImpl();
    perform(worker);
    return worker.getResult();
  }

  public boolean isThinUser() throws SOAPException {
    IsThinUserImpl worker = new IsThinUserImpl();
    perform(worker);
    return worker.getResult();
  }

  public ChatMessage[] getChatMessages() throws SOAPException {
    GetChatMessagesImpl worker = new GetChatMessagesImpl();
    perform(worker);
    // As with the other workers, the result is read only after perform has returned.
    return worker.getResult();
  }

  public void sendChatMessage(ChatMessage message) throws SOAPException {
    SendChatMessageImpl worker = new SendChatMessageImpl(message);
    // The message object goes to the worker as given, with no checks here.
    perform(worker);
  }

}
