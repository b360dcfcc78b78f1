/*
 * Declares the calls a client makes to a remote license service: listing, adding, removing and
 * checking LicenseInfo entries, opening and ending sessions, asking for the caller's role, and
 * exchanging ChatMessage objects. Every method except getCookies declares SOAPException, so a
 * caller has to handle a failed remote call on each of them.
 */
package de.dorlevex.ws.interfaces;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.SessionInfo;

public interface LicenseService
{
    /**
     * An int, the same type as the clientVersion parameter of startSessionExt.
     */
    public static final int CLIENT_VERSION = 310;
    
    /**
     * Four int codes, 0 to 3, of the same type as the licenseType parameter of startSessionExt.
     */
    public static final int TYPE_ADMIN = 0;
    public static final int TYPE_POWER = 1;
    public static final int TYPE_THIN  = 2;
    public static final int TYPE_MANAGER = 3;
    
    public void ping() throws SOAPException;

    /**
     * The only method in this interface that declares no exception.
     */
    public Cookies getCookies();
    
    public String getBasicRoleName() throws SOAPException;
    public String getPowerUserRoleName() throws SOAPException;
    public String getAdminRoleName() throws SOAPException;
    public String getManagerRoleName() throws SOAPException;
    public LicenseInfo[] listLicenses() throws SOAPException;
    public void addLicense(String name, String key) throws SOAPException;
    public void removeLicense(String name) throws SOAPException;
    public void checkLicenses() throws SOAPException;
    public String getChallengeCode(String product) throws SOAPException;
    
    public void assignUsers(String license, String users[]) throws SOAPException;

    public String startSessionExt(int clientVersion, String product, boolean autoClose, int licenseType) throws SOAPException;
    /**
     * Takes no argument, not even the String that startSessionExt returns.
     */
    public void endSession() throws SOAPException;
    public SessionInfo[] listSessions() throws SOAPException;
    public void killSession(String id) throws SOAPException;
    public boolean isManager() throws SOAPException;
    public boolean isAdministrator() throws SOAPException;
    public boolean isPowerUser() throws SOAPException;
    public boolean isThinUser() throws SOAPException;

    public void sendChatMessage(ChatMessage message) throws SOAPException;
    public ChatMessage[] getChatMessages() throws SOAPException;
}
