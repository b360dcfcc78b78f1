package de.dorlevex.realm;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.catalina.realm.DataSourceRealm;

/**
 * DataSource-basierter Realm mit Benutzergruppen und Cache.
 * 
 */
public class GroupedDataSourceRealm extends DataSourceRealm {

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
		org.apache.juli.logging.LogFactory.getLog(GroupedDataSourceRealm.class).info("Setting Realm-Timeout to " + cachetime);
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

}
