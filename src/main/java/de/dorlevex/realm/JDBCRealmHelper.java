package de.dorlevex.realm;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.Realm;
import org.apache.tomcat.util.security.ConcurrentMessageDigest;
import org.apache.tomcat.util.security.MD5Encoder;

/**
 * Hilfs-Delegierungsklasse, damit Gemeinsamkeiten der Klassen
 * GroupedDataSourceRealm und GroupedJDBCRealm nur einmal geschrieben werden
 * muessen.
 * 
 */
public class JDBCRealmHelper {

	/**
	 * Cache der authentifizierten Principals, nach Benutzernamen
	 */
	private Map<String, Principal> cache = Collections
			.synchronizedMap(new HashMap<String, Principal>());

	/**
	 * Der Timeout, nach demm ein gecachter Eintrag verfaellt in ms
	 * */
	long cachetime = 0;

	// ---------------------------------------------------------------------------
	// Konstanten haben nix mit der Realmklasse zu tun
	// ---------------------------------------------------------------------------
	/** Tabelle mit den Benutzergruppen */
	public static final String TABLE_GROUPS = "GROUPS";

	/** Spalte mit den Namen der Gruppe ( Schluessel ) */
	public static final String COLUMN_GROUPS_GROUPNAME = "GROUPNAME";

	/** Spalte mit dem Namen der uebergeordneten Gruppe */
	public static final String COLUMN_GROUPS_PARENTGROUPNAME = "PARENTGROUPNAME";

	/** Frei verwendbares Kommentarfeld */
	public static final String COLUMN_GROUPS_COMMENT = "COMMENT";

	/** Tabelle mit den Benutzern */
	public static final String TABLE_USERS = "USERS";

	/** Spalte mit den Benutzernamen ( Schluessel ) */
	public static final String COLUMN_USERS_USERNAME = "USERNAME";

	/** Spalte mit den Namen der Gruppe, in der der der Benutzer Mitglied ist */
	public static final String COLUMN_USERS_GROUPNAME = "GROUPNAME";

	/** Spalte mit dem Passwort */
	public static final String COLUMN_USERS_PASSWORD = "PASSWORD";

	/** Frei verwendbares Kommentarfeld */
	public static final String COLUMN_USERS_COMMENT = "COMMENT";

	/** Tabelle mit den Rollen */
	public static final String TABLE_ROLES = "ROLES";

	/** Spalte mit den Names der Rolle */
	public static final String COLUMN_ROLES_ROLENAME = "ROLENAME";

	/** Frei verwendbares Kommentarfeld */
	public static final String COLUMN_ROLES_COMMENT = "COMMENT";

	/** Tabelle mit den Beziehungen zwischen Gruppen und Rollen */
	public static final String TABLE_GROUPROLES = "GROUPROLES";

	/** Spalte mit den Namen der Gruppe */
	public static final String COLUMN_GROUPROLES_GROUPNAME = "GROUPNAME";

	/** Spalte mit den Namen der Rolle */
	public static final String COLUMN_GROUPROLES_ROLENAME = "ROLENAME";

	/** Tabelle mit den Beziehungen zwischen Nutzern und Rollen */
	public static final String TABLE_USERROLES = "USERROLES";

	/** Spalte mit den Benutzernamen */
	public static final String COLUMN_USERROLES_USERNAME = "USERNAME";

	/** Spalte mit dem Namen der Rolle */
	public static final String COLUMN_USERROLES_ROLENAME = "ROLENAME";

	// ---------------------------------------------------------------------------
	// / Methoden
	// ---------------------------------------------------------------------------

	public synchronized Principal authenticate(Realm realm,
			Connection connection, String username, String credentials) {

		try {

			// Altes in cache loeschen
			clearCache();

			// Wenn der Benutzer schon im Cache ist, wird dieser genutzt
			TimestampPrincipal principal = (TimestampPrincipal) cache
					.get(username);

			// Wenn wir keinen Principal anliegen haben oder dieser verfallen
			// ist, wird lokal gesucht
			if ((principal == null) || principal.isOutaged()) {

				// Pruefen des Passwortes
				boolean valid = (realm instanceof GroupedJDBCRealm) ? ((GroupedJDBCRealm) realm).checkPassword(connection, username, credentials)
						: (realm instanceof GroupedDataSourceRealm) ? ((GroupedDataSourceRealm) realm).checkPassword(connection, username, credentials)
						: checkPassword(connection, username, credentials);

				// Wenn der Benutzername nicht existiert oder das Passwort
				// inkorrekt ist, wird null zurueck gegeben
				if (!valid) {
					return (null);
				}

				// Wir legen einen neuen Principal an und den geben zurueck
				principal = new TimestampPrincipal(realm, username,
						credentials, loadRoles(connection, username),
						this.cachetime);
				if (this.cachetime > 0) {
					cache.put(username, principal);
				}
				return (principal);
			} else {
				// Wir liegen schon im Cache, aber das Passwort stimmt nicht
				if ((credentials == null) || !credentials.equals(principal.getPassword())) {
					return null;
				}
			}

			return principal;
			
		} catch (Throwable tt) {

			tt.printStackTrace();
			// Die Verbindung schliessen, damit der JDBC-Realm beim naechsten Login eine neue oeffnet
			if (realm instanceof GroupedJDBCRealm) {
				((GroupedJDBCRealm) realm).close(connection);
			}
			return null;

		}

	}

	/**
	 * Sets the time after which the cached entries get stale.
	 * 
	 * @param cachetime
	 *            the cachetime in seconds
	 */
	public void setCachetime(final long cachetime) {
		this.cachetime = cachetime * 1000;
	}

	/**
	 * Cache Eintraege verschwinden lassen, wenn der Timeout ueberschritten ist
	 */
	private void clearCache() {

		List<Principal> principals = new ArrayList<Principal>(cache.values());
		Iterator<Principal> i = principals.iterator();

		while (i.hasNext()) {

			TimestampPrincipal principal = (TimestampPrincipal) i.next();

			if (principal.isOutaged()) {
				cache.remove(principal.getName());
			}

		}

	}

	/**
	 * Prueft ob das Passwort gueltig ist
	 * */
	protected boolean checkPassword(final Connection dbConnection,
			String username, String credentials) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = dbConnection
					.prepareStatement("SELECT PASSWORD FROM USERS WHERE USERNAME = ?");
			stmt.setString(1, username);
			rs = stmt.executeQuery();

			// Nutzer nicht gefunden
			if (!rs.next()) {
				return (false);
			}

			String password = (rs.getString("PASSWORD"));
			return (password.equals(credentials));

		} finally {

			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}

		}

	}
	
	
	/**
	 * Prueft ob das Passwort gueltig ist, wobei dise im md5-format vorliegen
	 * */
	protected boolean checkPasswordMD5(final Connection dbConnection,
			String username, String credentials) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = dbConnection
					.prepareStatement("SELECT PASSWORD FROM USERS WHERE USERNAME = ?");
			stmt.setString(1, username);
			rs = stmt.executeQuery();

			// Nutzer nicht gefunden
			if (!rs.next()) {
				return (false);
			}

			String password = rs.getString("PASSWORD");
			
			// Hash ueber den grossgeschriebenen Benutzernamen plus Passwort
			final String phrase = username.toUpperCase() + credentials;
			final String encoded = MD5Encoder.encode(ConcurrentMessageDigest.digestMD5(phrase.getBytes()));
			
			return password.equalsIgnoreCase(encoded);

		} finally {

			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}

		}

	}

	/**
	 * Ermittelt alle Rollen eines Nutzers
	 * */
	private List<String> loadRoles(Connection dbConnection, String username)
			throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			List<String> result = new ArrayList<String>();

			// Roles vom Nutzer selbst ermitteln
			stmt = dbConnection
					.prepareStatement("SELECT ROLENAME FROM USERROLES WHERE USERNAME = ?");
			stmt.setString(1, username);
			rs = stmt.executeQuery();

			while (rs.next()) {

				result.add(rs.getString("ROLENAME"));

			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Gruppe des Nutzers ermitteln
			stmt = dbConnection
					.prepareStatement("SELECT GROUPNAME FROM USERS WHERE USERNAME = ?");
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			String groupName = null;

			if (rs.next()) {
				groupName = rs.getString("GROUPNAME");
			} else {

				// Nutzer nicht gefunden
				return result;

			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			Set<String> groups = new HashSet<String>();

			// Roles des Nutzers durch alle Gruppenebenen hindurch ermitteln
			while ((groupName != null) && (groupName.length() > 0)
					&& (!groups.contains(groupName))) {

				// Prevents double access to the very same group and solves
				// nested groups
				groups.add(groupName);

				// Database-access for group roles
				stmt = dbConnection
						.prepareStatement("SELECT ROLENAME FROM GROUPROLES WHERE GROUPNAME = ?");
				stmt.setString(1, groupName);
				rs = stmt.executeQuery();

				while (rs.next()) {

					result.add(rs.getString("ROLENAME"));

				}

				rs.close();
				rs = null;
				stmt.close();
				stmt = null;

				// Database-access for parent groups
				stmt = dbConnection
						.prepareStatement("SELECT PARENTGROUPNAME FROM GROUPS WHERE GROUPNAME = ?");
				stmt.setString(1, groupName);
				rs = stmt.executeQuery();

				if (rs.next()) {
					groupName = rs.getString("PARENTGROUPNAME");
				} else {
					groupName = null;
				}

				rs.close();
				rs = null;
				stmt.close();
				stmt = null;

			}

			return result;

		} finally {

			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}

		}

	}

}
