package de.dorlevex.realm;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.catalina.realm.JDBCRealm;

/**
 * JDBC-Realm mit Gruppenunterstuetzung, die Authentication basiert auf
 * einem Timestampcache. Principals werden nach erfolgreicher Pruefung fuer die
 * konfigurierte Zeit ohne erneute Nutzerpruefung gecached.
 * 
 * 
 */
public class GroupedJDBCRealm extends JDBCRealm {

	/**
	 * Hilfsklasse fuer gemeinsame Aufgaben zwischen GroupedJDBCRealm und
	 * GroupedDataSourceRealm
	 */
	protected JDBCRealmHelper helper = new JDBCRealmHelper();

	/**
	 * Sets the time after which the cached entries get stale.
	 * 
	 * @param cachetime
	 *            the cachetime
	 */
	public void setCachetime(long cachetime) {
		helper.setCachetime(cachetime);
	}

	@Override
	public synchronized Principal authenticate(Connection connection,
			String username, String credentials) {

		return helper.authenticate(this, connection, username, credentials);
	}

	/**
	 * Prueft ob das Passwort gueltig ist
	 * */
	protected boolean checkPassword(Connection dbConnection, String username,
			String credentials) throws SQLException {

		return helper.checkPassword(dbConnection, username, credentials);

	}

	/**
	 * Schliesst die Verbindung, die naechste Anmeldung oeffnet eine neue
	 * */
	@Override
	protected void close(Connection dbConnection) {
		super.close(dbConnection);
	}

}
