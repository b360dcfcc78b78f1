/*
 * Runs one SQL statement against a database described by XML and returns the result as string
 * rows. The first row holds column names, and each further row holds cell strings. The database is
 * opened under the process's string form as user name, and closed under the same name after the
 * statement, result set and connection.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.datasource.sql.SQLExceptionHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.ws.data.Row;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SqlQueryImpl extends BasicWorkerImpl {

	private String databaseXML;
	private String query;
	/**
	 * A positive value caps the returned data rows and sets the fetch size; zero or a negative
	 * value means no cap.
	 */
	private int limit;
	private Row[] result;
	/**
	 * When true, the statement is only executed and result is an empty array.
	 */
	private boolean executeOnly;

	public SqlQueryImpl(String databaseXML, String query, int limit, boolean executeOnly) {
		super("Execute SQL-query " + query);
		this.databaseXML = databaseXML;
		this.query = query;
		this.limit = limit;
		this.executeOnly = executeOnly;
	}

	@Override
	public byte getServerity() {
		return Log.SERVERITY_DEBUG;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		Database database = null;
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		// The same name is passed to createDatabase and to database.close, so the two must match.
		String databaseUser = process.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(
					databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(process, databaseConfig, false, databaseUser);
			connection = database.getConnection();
			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// A failure to set the fetch size is logged and ignored; the query still runs.
			if (limit > 0) {
				try {
					Log.debug("Setting Fetch-Size to " + limit);
					stmt.setFetchSize(limit);
				}
				catch (Throwable e) {
					Log.error(e);
				}
			}
			List<Row> result = new ArrayList<Row>();
			if (executeOnly == false) {
				rs = process.executeQuery(stmt, query);
				List<String> rowData = new ArrayList<String>();
				for (int n = 0; n < rs.getMetaData().getColumnCount(); n++) {
					rowData.add(rs.getMetaData().getColumnName(n + 1));
				}
				Row row = new Row();
				row.data = rowData.toArray(new String[] {});
				result.add(row);
				int pos = 0;
				// With limit 2 and five rows in the table, result holds the header row plus two
				// data rows.
				while (rs.next() && (limit <= 0 || pos < limit)) {
					pos++;
					rowData = new ArrayList<String>();
					for (int n = 0; n < rs.getMetaData().getColumnCount(); n++) {
						try {
							String value = rs.getString(n + 1);
							rowData.add(value);
						}
						catch (Exception e) {
							Log.error(e);
							String msg = e.getMessage();
							if (msg == null) {
								rowData.add("ERR");
							}
							else {
								rowData.add("ERR: " + msg);
							}
						}
					}
					row = new Row();
					row.data = rowData.toArray(new String[] {});
					result.add(row);
				}
			}
			else {
				stmt.execute(query);
			}
			this.result = result.toArray(new Row[] {});
		}
		catch (SQLException e) {
			// SQL errors do not propagate. They become two rows, "ERROR" and the converted
			// message, so callers must check the first row. Other exceptions are thrown on.
			Exception olapException = SQLExceptionHelper.createIOlapException(e, database);
			Row errorRow1 = new Row();
			errorRow1.data = new String[] { "ERROR" };
			Row errorRow2 = new Row();
			errorRow2.data = new String[] { olapException.getMessage() };
			result = new Row[] { errorRow1, errorRow2 };
		}
		finally {
			// Resources are closed in reverse order of opening; each one is closed only if it was
			// obtained.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				connection.close();
			}
			if (database != null) {
				database.close(databaseUser);
			}
		}
	}

	public Row[] getResult() {
		return result;
	}

}
