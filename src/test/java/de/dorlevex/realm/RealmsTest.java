/*
 * Gives each realm a user store and runs it in a RealmServer. JDBC and DataSource realms get a
 * fresh in-memory H2 database built from the server script. JDBC realms get the connection
 * settings directly, while DataSource realms get a global JNDI resource named jdbc/iolap. The
 * shared check expects 200 for admin/admin and 401 for a wrong password. TransferRealm and
 * WindowsRealm need no database and encode their input in the password. One test aborts the
 * realm's database session to see the next login reconnect.
 */
package de.dorlevex.realm;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.DataSourceRealm;
import org.apache.catalina.realm.JDBCRealm;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.Test;

/**
 * Each realm of this package in an embedded Tomcat 9 over the user tables of
 * server/db/iolap.sql (users admin/admin in group admins below users, user/user in users).
 */
public class RealmsTest {

	/**
	 * Incremented on each userDatabase call, so every test gets its own database name (realms1,
	 * realms2, ...) and none sees another's changes.
	 */
	private static int databases;

	/** A new in-memory H2 database made from the server's script; MD5 passwords if asked. */
	private static String userDatabase(boolean md5) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
		// so the realm can open it later by the same URL.
		String url = "jdbc:h2:mem:realms" + (++databases) + ";DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			// The script path is relative to the working directory of the test run.
			con.createStatement().execute("RUNSCRIPT FROM 'server/db/iolap.sql'");
			if (md5) {
				PreparedStatement stmt = con.prepareStatement("UPDATE USERS SET PASSWORD = ? WHERE USERNAME = ?");
				for (String user : new String[] { "admin", "user" }) {
					// Stores the MD5 of the upper-cased user name followed by the password, which
					// equals the name here, so admin gets the digest of "ADMINadmin". %032x pads
					// the hex to 32 digits, because BigInteger does not keep leading zeros.
					byte[] digest = MessageDigest.getInstance("MD5")
							.digest((user.toUpperCase() + user).getBytes(StandardCharsets.UTF_8));
					stmt.setString(1, String.format("%032x", new BigInteger(1, digest)));
					stmt.setString(2, user);
					stmt.executeUpdate();
				}
			}
		}
		return url;
	}

	private static void checkJDBC(JDBCRealm realm, boolean md5) throws Exception {
		realm.setDriverName("org.h2.Driver");
		realm.setConnectionURL(userDatabase(md5));
		realm.setConnectionName("sa");
		realm.setConnectionPassword("");
		check(realm, null);
	}

	private static void checkDataSource(DataSourceRealm realm, boolean md5) throws Exception {
		ContextResource users = new ContextResource();
		users.setName("jdbc/iolap");
		users.setType("javax.sql.DataSource");
		// The factory is the commons-dbcp one, so that library must be on the test classpath for
		// the lookup to produce a DataSource.
		users.setProperty("factory", "org.apache.commons.dbcp.BasicDataSourceFactory");
		users.setProperty("driverClassName", "org.h2.Driver");
		users.setProperty("url", userDatabase(md5));
		users.setProperty("username", "sa");
		users.setProperty("password", "");
		// The realm refers to the resource by name only; RealmServer puts it into the server's
		// global naming resources.
		realm.setDataSourceName("jdbc/iolap");
		check(realm, users);
	}

	/** admin has iolapUser only through the parent group of his group */
	private static void check(Realm realm, ContextResource resource) throws Exception {
		try (RealmServer server = new RealmServer(realm, resource)) {
			assertEquals(200, server.status("admin", "admin"));
			// A wrong password fails authentication itself, so the answer is 401 and not 403.
			assertEquals(401, server.status("admin", "wrong"));
		}
	}

	@Test
	public void groupedJDBCRealm() throws Exception {
		checkJDBC(new GroupedJDBCRealm(), false);
	}

	@Test
	public void groupedJDBCRealmOpensANewConnectionAfterALostOne() throws Exception {
		GroupedJDBCRealm realm = new GroupedJDBCRealm();
		String url = userDatabase(false);
		realm.setDriverName("org.h2.Driver");
		realm.setConnectionURL(url);
		realm.setConnectionName("sa");
		realm.setConnectionPassword("");
		try (RealmServer server = new RealmServer(realm, null); Connection con = DriverManager.getConnection(url, "sa", "")) {
			assertEquals(200, server.status("admin", "admin"));
			// SESSION_ID() excludes the test's own connection, so only the sessions the realm
			// opened to this database are aborted.
			con.createStatement().execute("SELECT ABORT_SESSION(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()");
			// the login that meets the lost connection fails, the next one gets a new connection
			server.status("admin", "admin");
			assertEquals(200, server.status("admin", "admin"));
		}
	}

	@Test
	public void groupedMD5JDBCRealm() throws Exception {
		checkJDBC(new GroupedMD5JDBCRealm(), true);
	}

	@Test
	public void groupedDataSourceRealm() throws Exception {
		GroupedDataSourceRealm realm = new GroupedDataSourceRealm();
		realm.setCachetime(60);
		checkDataSource(realm, false);
	}

	@Test
	public void groupedMD5DataSourceRealm() throws Exception {
		checkDataSource(new GroupedMD5DataSourceRealm(), true);
	}

	@Test
	public void transferRealm() throws Exception {
		try (RealmServer server = new RealmServer(new TransferRealm(), null)) {
			// The password carries "user:roles" in Base64; the second call sends text that is not
			// Base64 and is refused with 401.
			String roles = Base64.getEncoder().encodeToString("admin:iolapAdmin,iolapUser".getBytes(StandardCharsets.UTF_8));
			assertEquals(200, server.status("admin", roles));
			assertEquals(401, server.status("admin", "not base64!"));
		}
	}

	@Test
	public void windowsRealmAutoGrantsTheNamedRoles() throws Exception {
		try (RealmServer server = new RealmServer(new WindowsRealm(), null)) {
			assertEquals(200, server.status("admin", "AUTO:iolapAdmin,iolapUser"));
			// "other" names only iolapAdmin, so it gets logged in but lacks iolapUser, which gives
			// 403 rather than 401.
			assertEquals(403, server.status("other", "AUTO:iolapAdmin"));
		}
	}
}
