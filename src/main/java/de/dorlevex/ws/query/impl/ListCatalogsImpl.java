/*
 * Worker that parses a database configuration from XML, opens the database under a user name taken
 * from the process's toString, and reads the JDBC catalog names for getResult. The finally block
 * closes the result set, the connection and the database in reverse order of opening, and releases
 * the database under the same user name it was opened with. getResult returns null until perform
 * completes.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ListCatalogsImpl extends BasicWorkerImpl {

	private String databaseXML;
	private String[] result;
	
	public ListCatalogsImpl(String databaseXML) {
		super("List columns");
		this.databaseXML = databaseXML;
	}
	
	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		Database database = null;
		Connection connection = null;
		ResultSet rs = null;
		String databaseUser = serverProcess.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(serverProcess, databaseConfig, false, databaseUser);
			connection = database.getConnection();
			DatabaseMetaData metaInfo = connection.getMetaData();
			rs = metaInfo.getCatalogs();
			List<String> catalogs = new ArrayList<String>();
			while (rs.next()) {
				// TABLE_CAT is the column in which JDBC getCatalogs reports each catalog name.
				catalogs.add(rs.getString("TABLE_CAT"));
			}
			Log.debug("Catalogs read (" + catalogs.size() + " catalogs)");
			result = catalogs.toArray(new String[0]);
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (connection != null) {
				connection.close();
			}
			if (database != null) {
				database.close(databaseUser);
			}
		}
	}

	public String[] getResult() {
		return result;
	}

}
