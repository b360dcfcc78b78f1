/*
 * Builds a sorted list of tables for one schema without duplicates. It merges the tables the
 * repository lists for that schema with those already held in the repository, and converts each
 * into a web-service TableInfo. The repository's TableInfo and the result's TableInfo share a
 * simple name, so the repository type is written fully qualified. The database is closed in
 * finally.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.ws.data.TableInfo;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements a DBMS specific reading of a table list.
 */
public class ListTableInfosImpl extends BasicWorkerImpl {
	private String databaseXML;

	private String schema;

	private TableInfo[] result;

	public ListTableInfosImpl(String databaseXML, String schema) {
		super("List tables");
		this.databaseXML = databaseXML;
		this.schema = schema;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		Database database = null;
		String databaseUser = process.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(this.databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(
					process,
					databaseConfig,
					false,
					databaseUser);

			// A null schema argument falls back to the database default; if the database does not
			// use schemas, the schema is forced to null regardless.
			String schema = this.schema;
			if (schema == null) {
				schema = database.getSchema();
			}
			if (!database.isUsingSchema()) {
				schema = null;
			}
			// The TreeSet sorts by the repository TableInfo's natural ordering and drops entries
			// that compare equal, so a table both listed and already held can appear once.
			TreeSet<de.dorlevex.sql.repository.TableInfo> tableSet = new TreeSet<de.dorlevex.sql.repository.TableInfo>();
			tableSet.addAll(database.getSqlRepository().listAllTables(schema));
			for (Table table : database.getSqlRepository().getTables()) {
				// checkInterrupt is called for every table in both loops, so a long listing checks
				// the process for interruption as it goes.
				process.checkInterrupt();
				de.dorlevex.sql.repository.TableInfo info = new de.dorlevex.sql.repository.TableInfo(
						table.getName(), table.getSchema(), table.getType(), table.isAlias(), table.getSqlName());
				tableSet.add(info);
			}
			List<de.dorlevex.sql.repository.TableInfo> tableInfos = new ArrayList<de.dorlevex.sql.repository.TableInfo>(tableSet);
			this.result = new TableInfo[tableInfos.size()];
			for (int n = 0; n < this.result.length; n++) {
				process.checkInterrupt();
				de.dorlevex.sql.repository.TableInfo tableInfo = tableInfos.get(n);
				this.result[n] = new de.dorlevex.ws.data.TableInfo();
				this.result[n].setName(tableInfo.getName());
				this.result[n].setVirtual(tableInfo.isAlias());
				this.result[n].setSourceTable(tableInfo.getSourceTable());
				this.result[n].setType(tableInfo.getType());
				// With schemas, a table counts as default only when its non-null schema name
				// equals the database's. Without schemas, no schema is set and every table is
				// marked as in the default schema.
				if (database.isUsingSchema()) {
					this.result[n].setSchema(tableInfo.getSchemaName());
					this.result[n].setIsInDefaultSchema(
							tableInfo.getSchemaName() != null && tableInfo.getSchemaName().equals(database.getSchema()));
				} else {
					this.result[n].setIsInDefaultSchema(true);
				}
			}
		} finally {
			if (database != null) {
				database.close(databaseUser);
			}
		}
	}

	public TableInfo[] getResult() {
		return this.result;
	}
}
