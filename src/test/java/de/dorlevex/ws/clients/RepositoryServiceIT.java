/*
 * Exercises the repository service over SOAP with one admin session opened before all tests and
 * ended after them; the license client starts that session and its cookies are handed to the
 * repository client, so the license session must exist before the repository client is built. Each
 * test gets a fresh FOLDER from the @Before method, and the @After method deletes whatever the
 * test may have left: the folder, its copy and renamed siblings, the test crontab, and the
 * .crontabs folder if this class created it. The tests cover folder listing and copying, resource
 * storage and temporary resources, encryption, access rules, locks and crontab listing.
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

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository service through its SOAP client against the running server; everything it
 * writes lives below the folder "repository_it" (and one crontab), removed after each test.
 */
public class RepositoryServiceIT {

	/**
	 * Every path the tests write begins with this prefix, and the "_copy" and "_renamed" siblings
	 * used by the folder test derive from it, which is what lets cleanup find them.
	 */
	private static final String FOLDER = "repository_it";
	/**
	 * Lives in the shared .crontabs folder rather than below FOLDER, so deleting the test folders
	 * does not remove it and it is deleted on its own.
	 */
	private static final String CRONTAB = ".crontabs/repository_it.crontab";

	private static String url;
	private static LicenseServiceImpl licenseService;
	private static RepositoryServiceImpl repository;
	/**
	 * Recorded once before any test runs, so cleanup removes .crontabs only when a test created it
	 * and leaves a folder that was already there alone.
	 */
	private static boolean crontabsExisted;

	@BeforeClass
	public static void startSession() throws Exception {
		// Base URL of the server, starting it first if it is not running; every client in this
		// class is built from it.
		url = RunningServer.ensureStarted();
		licenseService = new LicenseServiceImpl(url, "admin", "admin");
		licenseService.startSessionExt(3, "en_US", false, 310);
		// Built after startSessionExt so that getCookies already holds the admin session the
		// repository calls run under.
		repository = new RepositoryServiceImpl(url, "admin", "admin", licenseService.getCookies());
		crontabsExisted = repository.resourceExists(".crontabs");
	}

	@AfterClass
	public static void endSession() throws Exception {
		// The repository client shares these cookies, so it is not used after this point.
		licenseService.endSession();
	}

	@Before
	public void createTestFolder() throws Exception {
		// Runs before every test, so each test may write below FOLDER without creating it first.
		repository.createFolder(FOLDER);
	}

	@After
	public void deleteTestResources() throws Exception {
		// Each name is checked before deleting, since a test may already have renamed or deleted
		// it, or never made a copy at all.
		for (String folder : new String[] { FOLDER, FOLDER + "_copy", FOLDER + "_renamed" }) {
			if (repository.resourceExists(folder)) {
				repository.deleteFolder(folder);
			}
		}
		if (repository.resourceExists(CRONTAB)) {
			repository.deleteResource(CRONTAB);
		}
		// Only a .crontabs folder created during this class run is removed.
		if (!crontabsExisted && repository.resourceExists(".crontabs")) {
			repository.deleteFolder(".crontabs");
		}
	}

	@Test
	public void folders() throws Exception {
		repository.createFolder(FOLDER + "/sub");
		// Listings return paths from the repository root, here "repository_it/sub", not bare
		// names.
		assertArrayEquals(new String[] { FOLDER + "/sub" }, repository.listFolders(FOLDER, null));
		// with an access type only folders holding something the user may use are listed
		assertEquals(0, repository.listFolders(FOLDER, "execute").length);
		// Once sub holds a resource it appears in the execute listing that was empty just above.
		repository.storeResource(FOLDER + "/sub/a.txt", "a".getBytes("UTF-8"));
		assertArrayEquals(new String[] { FOLDER + "/sub" }, repository.listFolders(FOLDER, "execute"));
		// The copy is recursive: the nested file a.txt turns up under the copy.
		repository.copyFolder(FOLDER, FOLDER + "_copy");
		assertTrue(repository.resourceExists(FOLDER + "_copy/sub/a.txt"));
		repository.renameFolder(FOLDER + "_copy", FOLDER + "_renamed");
		assertFalse(repository.resourceExists(FOLDER + "_copy"));
		// An empty path lists the top-level folders of the repository.
		assertTrue(Arrays.asList(repository.listFolders("", null)).contains(FOLDER + "_renamed"));
		repository.deleteFolder(FOLDER + "_renamed");
		assertFalse(repository.resourceExists(FOLDER + "_renamed"));
		// The expected path is server/repository resolved against the test's working directory, so
		// this holds only when the test runs in the directory the server resolves its repository
		// from.
		assertEquals(new File("server/repository").getAbsolutePath(), repository.getRepositoryPath());
	}

	@Test
	public void resources() throws Exception {
		repository.storeResource(FOLDER + "/a.txt", "Hello".getBytes("UTF-8"));
		assertTrue(repository.resourceExists(FOLDER + "/a.txt"));
		assertFalse(repository.resourceExists(FOLDER + "/none.txt"));
		// The timestamp is in milliseconds like currentTimeMillis; one minute of slack allows for
		// a slow run.
		assertTrue(Math.abs(repository.getResourceTimestamp(FOLDER + "/a.txt") - System.currentTimeMillis()) < 60000);
		assertEquals("Hello", new String(repository.loadResource(FOLDER + "/a.txt"), "UTF-8"));
		repository.copyResource(FOLDER + "/a.txt", FOLDER + "/b.txt");
		repository.renameResource(FOLDER + "/b.txt", FOLDER + "/c.txt");
		// c.txt is listed and b.txt is not, so the rename moved the copied file rather than
		// duplicating it.
		assertArrayEquals(new String[] { FOLDER + "/a.txt", FOLDER + "/c.txt" }, repository.listResources(FOLDER, "execute"));
		repository.deleteResource(FOLDER + "/c.txt");
		assertArrayEquals(new String[] { FOLDER + "/a.txt" }, repository.listResources(FOLDER, null));
		// a temporary resource is read once
		String temporary = repository.setTemporaryResource("<x/>", "xml");
		assertTrue(temporary, temporary.startsWith("tmp~") && temporary.endsWith(".xml"));
		assertEquals("<x/>", new String(repository.loadResource(temporary), "UTF-8"));
		assertNull(repository.loadResource(temporary));
	}

	@Test
	public void encryption() throws Exception {
		repository.storeResource(FOLDER + "/secret.txt", "Secret".getBytes("UTF-8"));
		// Encrypts in place at the same path.
		repository.encryptResource(FOLDER + "/secret.txt", "pass");
		assertTrue(repository.isEncrypted(FOLDER + "/secret.txt"));
		// Loading does not decrypt: the stored bytes no longer read as the original text.
		assertFalse("Secret".equals(new String(repository.loadResource(FOLDER + "/secret.txt"), "UTF-8")));
		try {
			// A wrong password must fail with exactly this message and leave the resource
			// encrypted, which the check after the catch confirms.
			repository.decryptResource(FOLDER + "/secret.txt", "wrong");
			fail();
		} catch (SOAPException e) {
			assertEquals("Wrong password", e.getMessage());
		}
		assertTrue(repository.isEncrypted(FOLDER + "/secret.txt"));
		repository.decryptResource(FOLDER + "/secret.txt", "pass");
		assertFalse(repository.isEncrypted(FOLDER + "/secret.txt"));
		assertEquals("Secret", new String(repository.loadResource(FOLDER + "/secret.txt"), "UTF-8"));
	}

	@Test
	public void accessLocksAndCrontabs() throws Exception {
		repository.storeResource(FOLDER + "/open.txt", "open".getBytes("UTF-8"));
		repository.storeResource(FOLDER + "/closed.txt", "closed".getBytes("UTF-8"));
		// The rules are stored as an ordinary .access resource in the folder, with the grant for
		// open.txt ahead of the catch-all deny.
		repository.storeResource(FOLDER + "/.access", ("<accessinfo><grant action=\"execute\" entry=\"open.txt\" user=\"*\""
				+ " role=\"iolapUser\"/><deny action=\"*\" entry=\"*\" user=\"*\" role=\"*\"/></accessinfo>").getBytes("UTF-8"));
		// the manager passes every rule, "user" only the grant
		assertTrue(repository.checkAccess("admin", FOLDER + "/closed.txt"));
		// A second session as "user" is needed because the checks below apply to the caller of the
		// client, not to admin.
		LicenseServiceImpl userSession = new LicenseServiceImpl(url, "user", "user");
		userSession.startSessionExt(2, "en", false, 310);
		try {
			RepositoryServiceImpl user = new RepositoryServiceImpl(url, "user", "user", userSession.getCookies());
			assertTrue(user.checkAccess("execute", FOLDER + "/open.txt"));
			assertFalse(user.checkAccess("admin", FOLDER + "/open.txt"));
			assertFalse(user.checkAccess("execute", FOLDER + "/closed.txt"));
			// With an access type, closed.txt is filtered out of this user's listing.
			assertArrayEquals(new String[] { FOLDER + "/open.txt" }, user.listResources(FOLDER, "execute"));
			// encrypting needs the admin right, like storing
			try {
				user.encryptResource(FOLDER + "/open.txt", "pass");
				fail();
			} catch (SOAPException e) {
				assertEquals("Access denied", e.getMessage());
			}
			// Checked through the admin client, confirming that the refused call did not change
			// the stored resource.
			assertFalse(repository.isEncrypted(FOLDER + "/open.txt"));
		} finally {
			// Ends the user session even when an assertion fails, so it does not outlive the test.
			userSession.endSession();
		}
		repository.lockResource(FOLDER + "/open.txt");
		// The lock owner is reported as the user name of the session that locked it.
		assertEquals("admin", repository.getResourceLock(FOLDER + "/open.txt"));
		repository.unlockResource(FOLDER + "/open.txt");
		assertNull(repository.getResourceLock(FOLDER + "/open.txt"));
		// Creates .crontabs only when it was missing; cleanup removes it again because
		// crontabsExisted is false.
		if (!crontabsExisted) {
			repository.createFolder(".crontabs");
		}
		repository.storeResource(CRONTAB, "<crontab active=\"false\"/>".getBytes("UTF-8"));
		// listCrontabs(false) includes this crontab marked active="false", while
		// listCrontabs(true) leaves it out.
		assertTrue(Arrays.asList(repository.listCrontabs(false)).contains(CRONTAB));
		assertFalse(Arrays.asList(repository.listCrontabs(true)).contains(CRONTAB));
	}
}
