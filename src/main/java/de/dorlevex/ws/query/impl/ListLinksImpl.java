/*
 * Reads the links between tables of a database described in XML. It unmarshals the configuration,
 * opens a database for the process and loads the requested tables into the SQL repository, then
 * calls initLinks. Each link becomes a LinkInfo with a direction text, source and target table
 * names and column names. Table names are schema-qualified when the database uses schemas. The
 * database is closed in finally, so the handle is released whether reading succeeds or throws.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.Link;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.ws.data.LinkInfo;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a DBMS specific reading of the table links.
 */
public class ListLinksImpl extends BasicWorkerImpl {
	private String databaseXML;

	/**
	 * Entries are either plain table names or schema.table; null skips the table loading step
	 * entirely.
	 */
	private String[] usedTables;
	
	private LinkInfo[] result;
	
	public ListLinksImpl(String databaseXML, String[] usedTables) {
		super("List links");
		this.databaseXML = databaseXML;
		this.usedTables = usedTables;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		Database database = null;
		// The process's string form serves as the user key, passed both to createDatabase and to
		// close so the same handle is released.
		String databaseUser = process.toString();
		try {
			DatabaseType databaseConfig = XMLHelper.unmarshal(this.databaseXML, DatabaseType.class);
			database = DatabaseFactory.createDatabase(
					process,
					databaseConfig,
					false,
					databaseUser);

			if (this.usedTables != null) {
				for (String usedTable : this.usedTables) {
					String schema = null;
					String table = usedTable;
					// Only the first dot splits: "a.b.c" gives schema "a" and table "b.c", while a
					// name without a dot keeps a null schema.
					int p = usedTable.indexOf('.');
					if (p != -1) {
						schema = usedTable.substring(0, p);
						table = usedTable.substring(p + 1);
					}
					// The returned table is not used; the call is made for its effect on the
					// repository before initLinks runs.
					database.getSqlRepository().getTable(schema, table);
				}
			}
			database.getSqlRepository().initLinks();

			List<LinkInfo> links = new ArrayList<LinkInfo>();
			for (Link databaseLink : database.getSqlRepository().getLinks()) {
				String direction = null;
				// Map the numeric link direction to its display name
				switch (databaseLink.getDirection()) {
				case Link.DIRECTION_BOTH: direction = "both"; break;
				case Link.DIRECTION_RIGHT: direction = "right"; break;
				case Link.DIRECTION_LEFT: direction = "left"; break;
				case Link.DIRECTION_OUTER_BOTH: direction = "both (outer)"; break;
				case Link.DIRECTION_OUTER_RIGHT: direction = "right (outer)"; break;
				case Link.DIRECTION_OUTER_LEFT: direction = "left (outer)"; break;
				// An unrecognised direction code leaves direction null in the LinkInfo rather than
				// failing.
				default: break;
				}
				
				LinkInfo link = new LinkInfo();
				link.name = databaseLink.getName();
				link.direction = direction;
				if (database.isUsingSchema()) {
					link.source = databaseLink.getSourceTable().getIdentifierWithSchema();
				} else {
					link.source = databaseLink.getSourceTable().getName();
				}
				{
					// Column names are copied in the list's own order into an array of exactly its
					// size.
					List<Table.Column> sourceCols = databaseLink.getSourceColumns();
					link.sourceCols = new String[sourceCols.size()];
					int pos = 0;
					for (Table.Column c : sourceCols) {
						link.sourceCols[pos++] = c.getName();
					}
				}
				if (database.isUsingSchema()) {
					link.target = databaseLink.getDestTable().getIdentifierWithSchema();
				} else {
					link.target = databaseLink.getDestTable().getName();
				}
				{
					List<Table.Column> targetCols = databaseLink.getTargetColumns();
					link.targetCols = new String[targetCols.size()];
					int pos = 0;
					for (Table.Column c : targetCols) {
						link.targetCols[pos++] = c.getName();
					}
				}
				links.add(link);
			}
			Log.debug("Links read (" + links.size() + " links)");
			
			this.result = links.toArray(new LinkInfo[0]);
		} finally {
			// database is null if unmarshalling or createDatabase failed, in which case there is
			// nothing to close.
			if (database != null) {
				database.close(databaseUser);
			}
		}
	}

	public LinkInfo[] getResult() {
		return this.result;
	}
}
