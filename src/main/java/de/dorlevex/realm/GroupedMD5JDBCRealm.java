package de.dorlevex.realm;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBC-Realm mit Gruppenunterstuetzung und MD5-verschluesselten Passworten,
 * die Authentication basiert auf einem Timestampcache.
 * 
 * 
 */
public class GroupedMD5JDBCRealm extends GroupedJDBCRealm {

	/**
	 * Prueft ob das Passwort gueltig ist
	 * */
	@Override
	protected boolean checkPassword(Connection dbConnection, String username,
			String credentials) throws SQLException {

		return helper.checkPasswordMD5(dbConnection, username, credentials);

	}

}
