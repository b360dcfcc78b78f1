package de.dorlevex.realm;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DataSource-basierter Realm mit Benutzergruppen und Cache, mit
 * MD5-verschluesselten Passworten.
 * 
 */
public class GroupedMD5DataSourceRealm extends GroupedDataSourceRealm {

	/**
	 * Prueft ob das Passwort gueltig ist
	 * */
	@Override
	protected boolean checkPassword(Connection dbConnection, String username,
			String credentials) throws SQLException {

		return helper.checkPasswordMD5(dbConnection, username, credentials);

	}

}
