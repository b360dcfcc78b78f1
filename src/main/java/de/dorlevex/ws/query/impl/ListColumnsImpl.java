/*
 * Worker that resolves one table in a database described by XML and returns its columns as
 * ColumnInfo, in the natural order of Table.Column. The schema comes from the constructor,
 * otherwise from a "schema.table" name, otherwise from the database configuration. A missing
 * repository or table yields an empty array rather than an error. The database is always released
 * in finally under the user name it was opened with.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.ws.data.ColumnInfo;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ListColumnsImpl extends BasicWorkerImpl {

	private String databaseXML;
	private String schemaName;
	private String tableName;
	private ColumnInfo[] result;
	
	public ListColumnsImpl(String databaseXML, String schemaName, String tableName) {
		super("List columns of " + tableName);
		this.databaseXML = databaseXML;
		this.schemaName = schemaName;
		this.tableName = tableName;
	}
	
	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		Database database = null;
		String databaseUser = serverProcess.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(serverProcess, databaseConfig, false, databaseUser);
			String schema = schemaName;
			// The local copy shadows the field, so splitting the name leaves the field unchanged
			// and a repeated perform starts from the original name.
			String tableName = this.tableName;
			// Auto identify schema if no schema specified
			if (schema == null && tableName.indexOf("].[") == -1) {
				int n = tableName.indexOf(".");
				if (n != -1) {
					schema = tableName.substring(0, n);
					tableName = tableName.substring(n + 1);
				}
			}
			if (schema == null) {
				schema = databaseConfig.getSchema();
			}
			// A TreeSet without a comparator requires Table.Column to be Comparable. It sorts the
			// columns and drops any that compare equal.
			Set<Table.Column> columns = new TreeSet<Table.Column>();
			SQLRepository repository = database.getSqlRepository();
			if (repository != null) {
				Table table = repository.getTable(schema, tableName);
				if (table != null) {
					columns.addAll(table.getColumns());
				}
			}
			List<ColumnInfo> result = InfoCreator.createColumnInfos(columns);
			Log.trace("Columns read (" + result.size() + " columns)");
			this.result = result.toArray(new ColumnInfo[0]);
		}
		finally {
			if (database != null) {
				database.close(databaseUser);
			}
		}
	}

	public ColumnInfo[] getResult() {
		return result;
	}

}
