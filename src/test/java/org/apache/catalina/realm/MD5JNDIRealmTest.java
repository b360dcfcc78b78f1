/*
 * Starts an in-memory LDAP directory holding one user whose userPassword is the Base64 MD5 digest
 * of the plain password, tagged {MD5}. It then connects an MD5JNDIRealm to the directory's listen
 * port and gives the realm an MD5 MessageDigestCredentialHandler. The realm runs inside
 * RealmServer, and the test expects status 200 for the plain password and 401 when the stored
 * {MD5} string is sent. The directory must be listening before the realm is used, and it is shut
 * down in finally even when an assertion fails.
 */
package org.apache.catalina.realm;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import de.dorlevex.realm.RealmServer;

/** MD5JNDIRealm in an embedded Tomcat 9 over an in-memory LDAP server holding a {MD5} password. */
public class MD5JNDIRealmTest {

	@Test
	public void md5Login() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		// The 16-byte digest is Base64-encoded rather than hex, which gives 24 characters with
		// padding. The {MD5} prefix is added in the user entry.
		String md5 = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("MD5").digest("secret1".getBytes(StandardCharsets.UTF_8)));
		// Parent entries are added first, because the in-memory server rejects an entry whose
		// parent does not exist.
		ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=anna,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
				"uid: anna", "cn: Anna", "sn: Anna", "employeeType: iolapUser", "userPassword: {MD5}" + md5);
		ldap.startListening();
		try {
			MD5JNDIRealm realm = new MD5JNDIRealm();
			realm.setConnectionURL("ldap://localhost:" + ldap.getListenPort());
			realm.setConnectionName("cn=admin");
			realm.setConnectionPassword("secret");
			realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
			realm.setUserPassword("userPassword");
			realm.setUserRoleName("employeeType");
			MessageDigestCredentialHandler digest = new MessageDigestCredentialHandler();
			digest.setAlgorithm("MD5");
			realm.setCredentialHandler(digest);
			try (RealmServer server = new RealmServer(realm, null)) {
				assertEquals(200, server.status("anna", "secret1"));
				// the stored digest itself is no password
				assertEquals(401, server.status("anna", "{MD5}" + md5));
			}
		} finally {
			ldap.shutDown(true);
		}
	}
}
