/*
 * Exercises the licence service over SOAP against a server that RunningServer.ensureStarted brings
 * up. One admin client opens a manager session before the tests and closes it after them, and each
 * test builds further "user" clients as it needs them. The tests check that the one-seat built-in
 * licence admits only one user session at a time and frees the seat on a kill. They also check
 * that roles follow the login, that licences can be listed and assigned, and that each session
 * receives a chat message once.
 */
package de.dorlevex.ws.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.SessionInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence service through its SOAP client against the running server; admin holds a manager
 * session (type 3), "user" takes the built-in licence (one admin seat).
 */
public class LicenseServiceIT {

	private static final String BUILT_IN = "9D36-CF68-01B7-90D5-65FE-9630-C964-9D91";

	private static String url;
	private static LicenseServiceImpl admin;

	@BeforeClass
	public static void startSession() throws Exception {
		url = RunningServer.ensureStarted();
		admin = new LicenseServiceImpl(url, "admin", "admin");
		// The last argument is the client version; in sessionsPassTheLicenceGate, 300 is refused
		// as incompatible.
		admin.startSessionExt(3, "en_US", false, 310);
	}

	@AfterClass
	public static void endSession() throws Exception {
		admin.endSession();
	}

	@Test
	public void sessionsPassTheLicenceGate() throws Exception {
		LicenseServiceImpl first = new LicenseServiceImpl(url, "user", "user");
		LicenseServiceImpl second = new LicenseServiceImpl(url, "user", "user");
		// The first session takes the only seat, so the second user's attempt must fail.
		String id = first.startSessionExt(0, "de_DE", false, 310);
		try {
			try {
				second.startSessionExt(0, "de_DE", false, 310);
				fail();
			} catch (SOAPException e) {
				assertEquals("Userlimit reached", e.getMessage());
			}
			SessionInfo info = find(admin.listSessions(), id);
			assertEquals("user", info.user);
			assertEquals("de_DE", info.language);
			assertEquals("2DA3", info.usedLicense);
			// Killing the session from the admin client frees its seat, which the second client's
			// start just below confirms.
			admin.killSession(id);
			assertNull(find(admin.listSessions(), id));
			// the killed session gave its seat back
			String next = second.startSessionExt(0, "de_DE", false, 310);
			second.endSession();
			assertNull(find(admin.listSessions(), next));
		} finally {
			try {
				// After a successful run this session is already killed, so the server answers
				// "Invalid session". If the test failed earlier, the session is still alive and
				// this call ends it, freeing the seat.
				first.endSession();
			} catch (SOAPException e) {
				assertEquals("Invalid session", e.getMessage());
			}
		}
		try {
			// The version check applies to a manager session as well, here with the older version
			// number.
			admin.startSessionExt(3, "en_US", false, 300);
			fail();
		} catch (SOAPException e) {
			assertEquals("Incompatible client version (300)", e.getMessage());
		}
	}

	@Test
	public void rolesComeFromTheRealm() throws Exception {
		assertTrue(admin.isManager());
		assertTrue(admin.isAdministrator());
		// No session is started for this client; the role queries rely on its login alone.
		LicenseServiceImpl user = new LicenseServiceImpl(url, "user", "user");
		assertTrue(user.isThinUser());
		assertFalse(user.isPowerUser());
		assertFalse(user.isAdministrator());
		assertFalse(user.isManager());
		assertEquals("iolapUser", admin.getBasicRoleName());
		assertEquals("iolapPowerUser", admin.getPowerUserRoleName());
		assertEquals("iolapAdmin", admin.getAdminRoleName());
		assertEquals("iolapManager", admin.getManagerRoleName());
	}

	@Test
	public void licencesAreAdministered() throws Exception {
		// checkLicenses runs before listing, and the list must then hold exactly the built-in
		// licence.
		admin.checkLicenses();
		LicenseInfo licence = admin.listLicenses()[0];
		assertEquals(1, admin.listLicenses().length);
		assertEquals(BUILT_IN, licence.licensecode);
		assertEquals("Admin", licence.type);
		assertEquals(1, licence.size);
		assertEquals("Never", licence.expires);
		// the built-in licence needs no unlock, a malformed code has no challenge
		assertNull(admin.getChallengeCode(BUILT_IN));
		try {
			admin.getChallengeCode("1234-5678");
			fail();
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid license"));
		}
		// a code that is not valid is refused (only logged), the built-in one cannot be removed
		admin.addLicense("1234-5678", null);
		admin.removeLicense(BUILT_IN);
		assertEquals(1, admin.listLicenses().length);
		try {
			admin.assignUsers(BUILT_IN, new String[] { "user" });
			assertArrayEquals(new String[] { "user" }, admin.listLicenses()[0].users);
		} finally {
			// The assignment is undone in finally, so the built-in licence has no users for later
			// tests and runs.
			admin.assignUsers(BUILT_IN, new String[0]);
		}
		assertEquals(0, admin.listLicenses()[0].users.length);
	}

	@Test
	public void chatMessagesReachEverySession() throws Exception {
		LicenseServiceImpl user = new LicenseServiceImpl(url, "user", "user");
		user.startSessionExt(2, "en", false, 310);
		try {
			ChatMessage message = new ChatMessage();
			message.sender = "admin";
			message.message = "Hello from LicenseServiceIT";
			message.timestamp = 42;
			admin.sendChatMessage(message);
			ChatMessage[] received = user.getChatMessages();
			// Pending messages are handed out once, so the second read returns none; the sending
			// admin session receives the message too.
			assertEquals(1, received.length);
			assertEquals("Hello from LicenseServiceIT", received[0].message);
			assertEquals("admin", received[0].sender);
			assertEquals(42, received[0].timestamp);
			assertEquals(0, user.getChatMessages().length);
			assertEquals("Hello from LicenseServiceIT", admin.getChatMessages()[0].message);
		} finally {
			// Ends the user session even after a failure, so its seat is free for the other tests.
			user.endSession();
		}
	}

	/**
	 * Linear search by id; returns null when the session is absent, as after a kill or an end.
	 */
	private static SessionInfo find(SessionInfo[] sessions, String id) {
		for (SessionInfo session : sessions) {
			if (session.id.equals(id)) {
				return session;
			}
		}
		return null;
	}
}
