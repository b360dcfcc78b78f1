/*
 * Drives the user service over SOAP as admin, covering users, groups and roles, how renames and
 * removals carry through to the role mappings, and a password change as seen by fresh logins. One
 * admin session is shared by all tests, and its cookies are passed to the service client. The
 * @After method removes every name a test may add, in both its original and renamed form, so each
 * test starts from the same existing users, groups and four roles.
 */
package de.dorlevex.ws.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user service through its SOAP client against the running server and its H2 user tables;
 * the users, groups and roles the test adds are removed after each test.
 */
public class UserServiceIT {

	private static String url;
	private static LicenseServiceImpl licenseService;
	private static UserServiceImpl users;

	@BeforeClass
	public static void startSession() throws Exception {
		url = RunningServer.ensureStarted();
		licenseService = new LicenseServiceImpl(url, "admin", "admin");
		// The session must be started before getCookies is read for the service client below.
		licenseService.startSessionExt(3, "en_US", false, 310);
		users = new UserServiceImpl(url, "admin", "admin", licenseService.getCookies());
	}

	@AfterClass
	public static void endSession() throws Exception {
		licenseService.endSession();
	}

	@After
	public void removeTestEntries() throws Exception {
		// Removal runs whether or not the test created the name, so removing an absent user, group
		// or role must not throw, or the cleanup itself fails.
		for (String name : new String[] { "it_user", "it_user2" }) {
			users.removeUser(name);
		}
		for (String name : new String[] { "it_group", "it_group2" }) {
			users.removeGroup(name);
		}
		for (String name : new String[] { "it_role", "it_role2" }) {
			users.removeRole(name);
		}
	}

	@Test
	public void usersGroupsAndRoles() throws Exception {
		assertTrue(users.isAvailable());
		UserInfo admin = users.getUser("admin");
		assertEquals("admins", admin.groupName);
		// own roles, then those of the group and its parent group
		assertArrayEquals(new String[] { "iolapManager", "iolapAdmin", "iolapPowerUser", "iolapUser" }, admin.roles);
		assertEquals("user", users.listUsers("users")[0].name);
		// admins is listed under users, so users is its parent; that is where admin's last role,
		// iolapUser, comes from.
		assertEquals("admins", users.listGroups("users")[0].name);
		assertArrayEquals(new String[] { "iolapAdmin", "iolapPowerUser" }, users.getGroup("admins").roles);
		// Exactly four roles exist before the test adds any, and the final assertion expects the
		// count back at four.
		assertEquals(4, users.listRoles().length);
		assertEquals("iolapAdmin", users.getRole("iolapAdmin").name);
		// An unknown name gives back an object with a null name rather than null, which is why
		// every absence check tests the name field.
		assertNull(users.getRole("none").name);

		users.addRole(role("it_role"));
		// Takes the old name and a full new RoleInfo, renaming the role.
		users.updateRole("it_role", role("it_role2"));
		assertEquals("it_role2", users.getRole("it_role2").name);
		assertNull(users.getRole("it_role").name);

		users.addGroup(group("it_group", "users", "it_role2"));
		// Renames it_group to it_group2 and replaces its role list, so it_role2 is no longer on
		// the group.
		users.updateGroup("it_group", group("it_group2", "users", "iolapPowerUser"));
		assertEquals("users", users.getGroup("it_group2").parentName);
		assertArrayEquals(new String[] { "iolapPowerUser" }, users.getGroup("it_group2").roles);

		users.addUser(user("it_user", "pw", "it_group2", "it_role2"));
		// The order is the user's own it_role2, then iolapPowerUser from it_group2, then iolapUser
		// from its parent group users.
		assertArrayEquals(new String[] { "it_role2", "iolapPowerUser", "iolapUser" }, users.getUser("it_user").roles);
		// Renames the user and changes its password, group and role in one call.
		users.updateUser("it_user", user("it_user2", "pw2", "users", "iolapUser"));
		assertNull(users.getUser("it_user").name);
		UserInfo updated = users.getUser("it_user2");
		// Passwords are read back exactly as they were set.
		assertEquals("pw2", updated.password);
		assertEquals("users", updated.groupName);
		// users now holds "user" and it_user2.
		assertEquals(2, users.listUsers("users").length);

		users.removeUser("it_user2");
		users.removeGroup("it_group2");
		users.removeRole("it_role2");
		assertNull(users.getUser("it_user2").name);
		assertNull(users.getGroup("it_group2").name);
		assertEquals(4, users.listRoles().length);
	}

	@Test
	public void roleAndGroupChangesKeepTheMappingsRight() throws Exception {
		users.addRole(role("it_role"));
		users.addGroup(group("it_group", "users", "it_role"));
		users.addUser(user("it_user", "pw", "it_group", "it_role"));
		users.updateRole("it_role", role("it_role2"));
		// After the rename, the user's own mapping and its group's mapping both point at it_role2,
		// so it appears twice, followed by iolapUser from the parent group users.
		assertArrayEquals(new String[] { "it_role2", "it_role2", "iolapUser" }, users.getUser("it_user").roles);
		// an empty name names no group, so nothing goes
		users.removeGroup("");
		assertEquals("admins", users.listGroups("users")[0].name);
		// the group's users go with their own roles; a new user of that name starts without them
		users.removeGroup("it_group");
		users.addUser(user("it_user", "pw", "users", null));
		// Only iolapUser from group users: no own role of the removed it_user carried over to the
		// new one.
		assertArrayEquals(new String[] { "iolapUser" }, users.getUser("it_user").roles);
	}

	@Test
	public void changePasswordTakesTheNewPassword() throws Exception {
		// A null role gives the user no roles of its own.
		users.addUser(user("it_user", "old", "users", null));
		LicenseServiceImpl session = new LicenseServiceImpl(url, "it_user", "old");
		session.startSessionExt(2, "en", false, 310);
		try {
			// The user changes its own password on its own session, not through admin.
			new UserServiceImpl(url, "it_user", "old", session.getCookies()).changePassword("new");
		} finally {
			session.endSession();
		}
		assertEquals("new", users.getUser("it_user").password);
		// a realm with a cachetime keeps an authenticated user that long (0 in context.xml)
		long end = System.currentTimeMillis() + 70000;
		while (!loginWorks("new") && System.currentTimeMillis() < end) {
			Thread.sleep(2000);
		}
		assertTrue(loginWorks("new"));
		try {
			// A client built without cookies authenticates with name and password, so the old
			// password must now be refused.
			new UserServiceImpl(url, "it_user", "old").isAvailable();
			fail();
		} catch (SOAPException e) {
			assertEquals("Unauthorized", e.getMessage());
		}
	}

	/**
	 * Each call builds a new client without session cookies, so the password is checked again; any
	 * SOAPException counts as a refused login.
	 */
	private static boolean loginWorks(String password) throws Exception {
		try {
			return new UserServiceImpl(url, "it_user", password).isAvailable();
		} catch (SOAPException e) {
			return false;
		}
	}

	/**
	 * Only the name is set; the other RoleInfo fields keep their defaults.
	 */
	private static RoleInfo role(String name) {
		RoleInfo role = new RoleInfo();
		role.name = name;
		return role;
	}

	private static GroupInfo group(String name, String parent, String role) {
		GroupInfo group = new GroupInfo();
		group.name = name;
		group.parentName = parent;
		// Always exactly one role entry.
		group.roles = new String[] { role };
		return group;
	}

	private static UserInfo user(String name, String password, String group, String role) {
		UserInfo user = new UserInfo();
		user.name = name;
		user.password = password;
		user.groupName = group;
		// null means no roles of its own: an empty array, not an array holding null.
		user.roles = role == null ? new String[0] : new String[] { role };
		return user;
	}
}
