/*
 * Turns the license service operations into typed Java methods on top of a SOAP client. Each
 * method passes an operation name and alternating type and value arguments to send(). It hands the
 * reply to parseString, parseBoolean or parseObjectArray, or to parseError when nothing is
 * returned. The Class objects used as argument and element types are loaded on first use and
 * cached in static fields shared by all instances.
 */
package de.dorlevex.ws.clients;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPClient;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.ws.interfaces.LicenseService;

import java.io.IOException;

/**
 * SOAP client for the license service
 */
public class LicenseServiceImpl extends SOAPClient implements LicenseService {

	/**
	 * Holds the base URL as given, without the service path added for the superclass.
	 */
	private String url;

	/**
	 * Create a LicenseServiceImpl object with plain authentication
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @throws IOException 
     */
	public LicenseServiceImpl(String url, String user, String password) throws IOException  {

		this(url, user, password, null);
	}

	/**
	 * Create a LicenseServiceImpl object with plain or cookie authentication
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param cookies
	 * @throws IOException 
     */
	public LicenseServiceImpl(String url, String user, String password, Cookies cookies) throws IOException {

		// The superclass gets the service address, so a base URL B becomes
		// B/services/LicenseService.wsdl.
		super(url + "/services/LicenseService.wsdl", user, password, cookies);

		this.url = url;
	}

	/**
	 * Returns the base URL, not the longer address passed to the superclass.
	 */
	public String getURL() {

		return url;
	}

	/**
	 * ping
	 */
	public void ping() throws SOAPException {

		parseError(send("ping"));
	}

	/**
	 * getAdminRoleName
	 */
	public String getAdminRoleName() throws SOAPException {

		return parseString(send("getAdminRoleName"));
	}

	/**
	 * getBasicRoleName
	 */
	public String getBasicRoleName() throws SOAPException {

		return parseString(send("getBasicRoleName"));
	}

	/**
	 * getManagerRoleName
	 */
	public String getManagerRoleName() throws SOAPException {

		return parseString(send("getManagerRoleName"));
	}

	/**
	 * getPowerUserRoleName
	 */
	public String getPowerUserRoleName() throws SOAPException {

		return parseString(send("getPowerUserRoleName"));
	}

	/**
	 * addLicense
	 */
	public void addLicense(String licenseCode, String response)
			throws SOAPException {

		// Arguments go as type then value pairs. The second stringClass check sees any value the
		// first has just assigned, so the class is loaded only once.
		parseError(send("addLicense", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				licenseCode,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				response));
	}

	/**
	 * assignUsers
	 */
	public void assignUsers(String bundleId, String[] users)
			throws SOAPException {

		// "[Ljava.lang.String;" is the JVM binary name of String[], so users is sent typed as a
		// string array.
		parseError(send("assignUsers", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				bundleId,
				stringArrayClass == null ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass,
				users));
	}

	/**
	 * checkLicenses
	 */
	public void checkLicenses() throws SOAPException {

		parseError(send("checkLicenses"));
	}

	/**
	 * endSession
	 */
	public void endSession () throws SOAPException {

		parseError(send("endSession"));
	}

	/**
	 * getChallengeCode
	 */
	public String getChallengeCode(String key) throws SOAPException {

		return parseString(send("getChallengeCode", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				key));
	}

	/**
	 * isManager
	 */
	public boolean isManager() throws SOAPException {

		return parseBoolean(send("isManager"));
	}

	/**
	 * isAdministrator
	 */
	public boolean isAdministrator() throws SOAPException {

		return parseBoolean(send("isAdministrator"));
	}

	/**
	 * isPowerUser
	 */
	public boolean isPowerUser() throws SOAPException {

		return parseBoolean(send("isPowerUser"));
	}

	public boolean isThinUser() throws SOAPException {
		return parseBoolean(send("isThinUser"));
	}

	/**
	 * killSession
	 */
	public void killSession(String sessionId) throws SOAPException {

		parseError(send("killSession", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				sessionId));
	}

	/**
	 * listLicenses
	 */
	public LicenseInfo[] listLicenses() throws SOAPException {

		// The element class tells parseObjectArray which type to build; the cast fails with
		// ClassCastException if the returned array is of another type.
		return (LicenseInfo[]) parseObjectArray(licenseInfoClass == null ? licenseInfoClass = classForName("de.dorlevex.ws.data.LicenseInfo") : licenseInfoClass,
				send("listLicenses"));
	}

	/**
	 * listSessions
	 */
	public SessionInfo[] listSessions() throws SOAPException {

		return (SessionInfo[]) parseObjectArray(sessionInfoClass == null ? sessionInfoClass = classForName("de.dorlevex.ws.data.SessionInfo") : sessionInfoClass,
				send("listSessions"));
	}

	/**
	 * removeLicense
	 */
	public void removeLicense(String licenseId) throws SOAPException {

		parseError(send("removeLicense", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				licenseId));
	}

	/**
	 * starts a session
	 */
	public String startSessionExt(int logMode, String logdir,
			boolean sessionTimeOutCloseThread,
			int clientVersion) throws SOAPException {

		try {

			// Arguments must arrive as Integer, String, Boolean, Integer in this order, so the
			// primitives are boxed to match those declared types.
			return parseString(send("startSessionExt",
					integerClass == null ?
						 integerClass    = classForName("java.lang.Integer") : integerClass,
					new Integer(logMode),
					stringClass == null ?
						 stringClass     = classForName("java.lang.String") : stringClass,
					logdir,
					booleanClass == null ?
						 booleanClass    = classForName("java.lang.Boolean") : booleanClass,
					new Boolean(sessionTimeOutCloseThread),
					integerClass == null ?
						 integerClass    = classForName("java.lang.Integer") :
							 integerClass,
					new Integer(clientVersion)));


		} catch (SOAPException se) {

			// A server error ending in "no method named startSessionExt" becomes a version message
			// with no cause attached; every other error passes through unchanged.
			final String msg = se.getMessage();
			if (msg != null && msg.endsWith("no method named startSessionExt")) {
				throw new SOAPException("Incompatible client version");
			} else {
				throw se;
			}
		}
	}

	public ChatMessage[] getChatMessages() throws SOAPException {

		return (ChatMessage[]) parseObjectArray(chatMessageClass == null ? chatMessageClass = classForName("de.dorlevex.ws.data.ChatMessage") : chatMessageClass,
				send("getChatMessages"));
	}

	public void sendChatMessage(ChatMessage msg) throws SOAPException {
		// The message is sent typed as ChatMessage, using the same cached class as
		// getChatMessages.
		parseError(send("sendChatMessage", chatMessageClass == null ? chatMessageClass = classForName("de.dorlevex.ws.data.ChatMessage") : chatMessageClass,
				msg));
	}

	// Loads a class by name, turning a missing class into an error
	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turning the checked exception into an Error means service methods need only declare
			// SOAPException; only the message is kept.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * These are filled on first use by the ternary expressions in the service methods and then
	 * reused.
	 */
	static Class stringClass      = null;
	static Class stringArrayClass = null;

	static Class licenseInfoClass = null;
	static Class sessionInfoClass = null;
	static Class integerClass     = null;
	static Class booleanClass     = null;

	static Class chatMessageClass = null;
}
