/*
 * Lists the schema names of a database described in XML, keeping only those that match its
 * configured schema name patterns. The names come from the JDBC connection metadata. A database
 * that does not use schemas yields an empty array.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the schema listing from the database
 */
public class ListSchemasImpl extends BasicWorkerImpl {
	private String databaseXML;
	
	private String[] result;

	public ListSchemasImpl(String databaseXML) {
		super("List schemas");
		this.databaseXML = databaseXML;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		Database database = null;
		Connection connection = null;
		ResultSet rs = null;
		// The process's string form is the user key handed to createDatabase and later to close.
		String databaseUser = process.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(this.databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(
					process,
					databaseConfig,
					false,
					databaseUser);
			// The early return still runs the finally block, which closes the database, and leaves
			// an empty array rather than null.
			if (!database.isUsingSchema()) {
				this.result = new String[0];
				return;
			}
			
			// The configured schema names are split into patterns that may contain wildcards; only
			// schemas matching them are returned.
			String[] schemaNamePatterns = StringHelper.splitString(database.getSchemaNames());
			connection = database.getConnection();
			rs = connection.getMetaData().getSchemas();
			List<String> schemas = new ArrayList<String>();
			while (rs.next()) {
				// TABLE_SCHEM is the JDBC metadata column that holds the schema name in getSchemas
				// results.
				String schemaName = rs.getString("TABLE_SCHEM");
				if (StringHelper.compareWithWildcards(schemaNamePatterns, schemaName)) {
					schemas.add(schemaName);
				}
			}
			Log.debug("Schemas read (" + schemas.size() + " schemas)");
			
			this.result = schemas.toArray(new String[0]);
		} finally {
			// Resources are closed in reverse order of opening: result set, connection, then
			// database.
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
		return this.result;
	}
}
