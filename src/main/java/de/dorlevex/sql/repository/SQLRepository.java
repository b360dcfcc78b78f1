package de.dorlevex.sql.repository;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.util.StringHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SQLRepository {
	/**
	 * Query timeout in seconds, per JDBC, for the COUNT(*) size query. It is applied only when the
	 * database has any query timeout configured.
	 */
	private final static int MAX_COUNT_DURATION = 1;
	/**
	 * 0 disables the limit in listAllTables.
	 */
	private int _maxTableCount = 0;

	private Database _database = null;
	private String _catalogName = null;
	private Map<String, Table> _tables = Collections.synchronizedMap(new HashMap<String, Table>());
	private Map<String, String> _defaultSchematas = Collections.synchronizedMap(new HashMap<String, String>());
	private List<Link> _newLinks = Collections.synchronizedList(new ArrayList<Link>());
	private Map<String, Link> _initializedLinks = Collections.synchronizedMap(new HashMap<String, Link>());
	private List<LazyAlias> _newAliases = Collections.synchronizedList(new ArrayList<LazyAlias>());
	private boolean _useStrictLinks = false;
	private Map<String, Function> functions;
	private List<TableInfo> tableInfos;

	public SQLRepository(Database database, String catalogName, int maxTableCount) {
		_database = database;
		_catalogName = catalogName;
		_maxTableCount = maxTableCount;
	}

	public void setDatabase(Database database) {
		_database = database;
	}

	public Database getDatabase() {
		return _database;
	}

	public boolean isUsingStrictLinks() {
		return _useStrictLinks;
	}

	// ------------------------------------------------------------------
	// TABLES
	// ------------------------------------------------------------------

	public synchronized void addTable(Table table) throws IOlapSQLException {
		int oldSize = 0;
		int newSize = table.getColumns().size();

		String id = table.getIdentifierWithSchema();
		id = id.toUpperCase();

		if (_tables.containsKey(id)) {
			Table oldTable = _tables.get(id);
			oldSize = oldTable.getColumns().size();
			try {
				StringBuilder msg = new StringBuilder("Table '");
				msg.append(id).append("' already exists in the repository");
				msg.append(" (old: ").append(oldSize);
				msg.append(" columns / new: ").append(newSize);
				msg.append(" columns)");
				throw new IOlapSQLException(msg.toString());
			} catch (IOlapSQLException e) {
			}
		}
		// An existing entry is replaced only by a table with at least as many columns. A new id
		// always goes in, since oldSize is then 0.
		if (newSize >= oldSize) {
			_tables.put(id, table);
		}
	}

	public synchronized Table getTable(String schema, String name) throws IOlapSQLException, SQLException {
		initAliases();
		// Public lookups use depth 1: the table itself and its foreign-key partners are loaded.
		// The partners load at depth 0, which reads their columns but not their links.
		return getTable(schema, name, 1);
	}

	private Table getTable(String schema, String name, int loadDepth) throws IOlapSQLException, SQLException {
		// Tables not yet in the repository are loaded from the database.
		// loadDepth limits how deep cross-referenced tables are loaded as well.
		// -----------
		// If schema is not defined we'll search in the defaultSchemas
		// The defaultSchemas are set to the schema used for any missing schema
		// information for this table
		String searchSchema = schema;

		// Schema resolution order is the explicit schema, then the schema remembered for this
		// table name, then the database default.
		if (searchSchema == null) {
			searchSchema = _defaultSchematas.get(name);
		}
		if (searchSchema == null) {
			searchSchema = _database.getSchema();
		}

		// Generate the search-key using the ident-with-schema (if a schema is
		// used)
		String searchKey = name;
		if (searchSchema != null) {
			searchKey = new StringBuilder(searchSchema).append(".").append(name).toString();
		}
		// Repository keys are upper-cased, matching addTable, so lookups ignore case.
		searchKey = searchKey.toUpperCase();

		// First: Check, if the table already exists
		Table table = _tables.get(searchKey);

		// Ok, the table is not yet stored in the repository
		if ((table == null) && (loadDepth >= 0) && (matchesTableNames(name))) {
			// load the table from the database
			Connection connection = _database.getConnection();
			try {
				table = loadTable(connection, searchSchema, name, loadDepth);
			} finally {
				connection.close();
			}
		}
		return table;
	}

	public synchronized List<Table> getTables() {
		// A snapshot copy, so callers can iterate without holding the repository lock.
		List<Table> tables = new ArrayList<Table>();
		tables.addAll(_tables.values());
		return tables;
	}

	public synchronized List<Table> getTablesOrderedBySize() {
		// The TreeSet orders by TableSizeSortWrapper.compareTo and drops wrappers comparing as
		// equal.
		Set<TableSizeSortWrapper> sorter = new TreeSet<TableSizeSortWrapper>();
		for (Table table : _tables.values()) {
			sorter.add(new TableSizeSortWrapper(table));
		}

		List<Table> result = new ArrayList<Table>();
		for (TableSizeSortWrapper wrapper : sorter) {
			result.add(wrapper.getTable());
		}
		return result;
	}

	public synchronized void createLazyAlias(String name, String table, String schema, String where) {
		LazyAlias lazyAlias = new LazyAlias();
		lazyAlias.name = name;
		lazyAlias.table = table;
		lazyAlias.schema = schema;
		lazyAlias.where = where;
		_newAliases.add(lazyAlias);
	}

	public synchronized void initAliases() throws IOlapSQLException {
		if (_newAliases.size() == 0) {
			return;
		}

		try {
			// The queue is copied and cleared before processing because getTable calls initAliases
			// again. Without the clear that call would reprocess the same aliases. If one alias
			// throws, the rest of the copy is not requeued.
			List<LazyAlias> aliasCopy = new ArrayList<LazyAlias>(_newAliases);
			_newAliases.clear();

			for (LazyAlias lazyAlias : aliasCopy) {
				Log.push(Log.trace("Adding alias '" + lazyAlias.name + "' for table '" + lazyAlias.table + "'"));
				try {
					Table table = getTable(lazyAlias.schema, lazyAlias.table);
					if (table == null) {
						throw new IOlapSQLException("Can't create alias for unknown table '" + lazyAlias.table + "'");
					}

					// Create real alias table with same columns als the old
					// table
					Table alias = createAlias(table, lazyAlias.name);

					// Parse where-condition if an where-condition is defined
					if (lazyAlias.where != null) {
						SQLParser expressionParser = new SQLParser();
						SqlExpression where = expressionParser.parseExpression(lazyAlias.where, this, false);
						if (where != null) {
							alias.setWhere(where);
						}
					}
				} finally {
					Log.pop();
				}

			}
		} catch (SQLException e) {
			throw new IOlapSQLException(e);
		}

	}

	private Table createAlias(Table table, String name) throws IOlapSQLException {
		// Create empty table
		Table alias = new Table(getDatabase(), name, table.getSchema(), table.getSqlName(), "ALIAS", true);

		// Add all columns of the real table to this table
		for (Table.Column column : table.getColumns()) {
			alias.addColumn(column.getName(), column.getSql(), column.getType());
		}

		// Add the newly create table to the repository
		addTable(alias);

		// Assign schema (if any schema is assiged to the original table)
		String defaultSchema = _defaultSchematas.get(table.getName());
		if (defaultSchema != null) {
			_defaultSchematas.put(name, defaultSchema);
		}

		return alias;
	}

	// ------------------------------------------------------------------
	// LINKS
	// ------------------------------------------------------------------

	public synchronized void addLazyLink(Link link) {
		// The Link for the current database cannot be added immediatelly (because
		// the tables may not have been loaded yet), so we add
		// the link to a waiting-Queue
		_newLinks.add(link);
	}

	public synchronized void addLink(Link link) throws SQLRepositoryException {

		try {
			if ((link.getSourceTable() == null) || (link.getDestTable() == null)) {
				throw new SQLRepositoryException("Invalid link added to repository (no source- or target-table specified)");
			}

			String key;
			// Directions 2 and 5 skip the source-to-dest key, and directions 1 and 4 skip the
			// dest-to-source key. Any other direction is registered under both keys.
			if ((link.getDirection() != Link.DIRECTION_LEFT) && (link.getDirection() != Link.DIRECTION_OUTER_LEFT)) {
				key = generateLinkKey(link.getSourceTable(), link.getDestTable());
				Link oldLink = _initializedLinks.get(key);
				if (oldLink != null) {
					if (oldLink.equals(link)) {
						// Added twice an error
						throw new SQLRepositoryException("Link " + link + " added twice to repository (key=" + key + ")");
					}
					// Link is already stored -> probably alternative (for example FW and
					// BW)
					throw new SQLRepositoryException("More than one link between " + link.getSourceTable() + " and " + link.getDestTable()
							+ " defined (existing link: " + oldLink + ", key=" + key + ")");
				}
				_initializedLinks.put(key, link);
			}

			if ((link.getDirection() != Link.DIRECTION_RIGHT) && (link.getDirection() != Link.DIRECTION_OUTER_RIGHT)) {
				key = generateLinkKey(link.getDestTable(), link.getSourceTable());
				Link oldLink = _initializedLinks.get(key);
				if (oldLink != null) {
					if (oldLink.equals(link)) {
						// Added twice an error
						throw new SQLRepositoryException("Link " + link + " added twice to repository (key=" + key + ")");
					}
					// Link is already stored -> probably alternative (for example FW and
					// BW)
					throw new SQLRepositoryException("More than one link between " + link.getSourceTable() + " and " + link.getDestTable()
							+ " defined (existing link: " + oldLink + ", key=" + key + ")");
				}
				_initializedLinks.put(key, link);
			}

		} catch (SQLRepositoryException e) {
			Log.warn(e.getMessage());
		}

	}

	private synchronized Link getLink(Table sourceTable, Table destTable) {
		String key = generateLinkKey(sourceTable, destTable);
		return _initializedLinks.get(key);
	}

	public synchronized Collection<Link> getLinks() {
		return new ArrayList<Link>(_initializedLinks.values());
	}

	public synchronized Table getUsedLinks(Collection<Table> startTables, Collection<Table> tables, Collection<Link> usedLinks)
			throws SQLRepositoryException {

		try {
			initLinks();
		} catch (IOlapSQLException e) {
			throw new SQLRepositoryException(e.getMessage());
		}

		if (tables.size() == 1) {
			// There is only one table -> no link needed
			return tables.iterator().next();
		} else if (tables.size() == 0) {
			// There is not table -> no link needed
			return null;
		} else {
			Set<Link> bestResult = null;
			Table bestStartTable = null;
			SQLRepositoryException exception = null;

			for (Table startTable : startTables) {
				// Try Links from possible start-table to all other tables
				// -> we'll try every possible start-table and take those one with
				// the lowest number of links / joins

				// The Map contains the possible path (while generating if any) for all
				// tables
				Map<Table, Table> pathMap = new HashMap<Table, Table>();

				// the key is the reached table, the value is the table it was
				// reached from
				//
				// First table is linked to null
				pathMap.put(startTable, null);

				// Start the search with the start-table
				List<Table> todoList = new ArrayList<Table>();
				todoList.add(startTable);

				// Keep track of the tables we have already linked together
				Set<Table> linkedTables = new HashSet<Table>();

				// Now we add link by link (breadth-first) to the pathMap
				while (!todoList.isEmpty()) {
					List<Table> nextTodoList = new ArrayList<Table>();

					for (Table table : todoList) {
						// add the table to the list of the linked tables
						// -> to keep in mind the currently tested table-links
						linkedTables.add(table);

						String startKey = generateLinkKey(table, null);
						// Keys have the form "SOURCE-->DEST", so the "TABLE-->" prefix selects
						// every key leaving this table. A link registered in both directions is
						// also stored under its reverse key, where this table is the link's dest,
						// hence the two branches below.
						for (String key : _initializedLinks.keySet()) {
							if (key.startsWith(startKey)) {
								Link link = _initializedLinks.get(key);
								if (link.getSourceTable().equals(table)) {
									// Take this table as the next -> if it's not yet linked
									if (!pathMap.containsKey(link.getDestTable())) {
										pathMap.put(link.getDestTable(), table);
										nextTodoList.add(link.getDestTable());
									}
									// if the table exists here, the path is already stored -> we
									// keep the old "detour" with the less links
								} else if (link.getDestTable().equals(table)) {
									// Take this table as the next -> if it's not yet linked
									if (!pathMap.containsKey(link.getSourceTable())) {
										pathMap.put(link.getSourceTable(), table);
										nextTodoList.add(link.getSourceTable());
									}
									// if the table exists here, the path is already stored -> we
									// keep the old "detour" with the less links
								}
							}
						}

					}

					todoList = nextTodoList;
				}

				// Now we check, if we have reached all destTables.
				// - missing Table means - no valid link -> we remember an exception
				// listing the missing tables
				if (!linkedTables.containsAll(tables)) {
					Set<Table> errorTables = new HashSet<Table>();
					errorTables.addAll(tables); // All available tables
					errorTables.remove(startTable); // remove table we start from
					errorTables.removeAll(linkedTables); // remove tables, we have already linked
					exception = new SQLRepositoryException("Please add links from [" + startTable + "] to " + errorTables.toString());
				} else {
					// ok, we ever can reach all tables
					Set<Link> result = new HashSet<Link>();

					for (Table table : tables) {
						if (table != startTable) {
							Table destTable = table;
							while (true) {
								// Walks back along the recorded predecessors. The start table maps
								// to null, which ends the walk.
								Table sourceTable = pathMap.get(destTable);
								if (sourceTable == null) {
									break;
								}
								Link link = getLink(sourceTable, destTable);
								if (link == null) {
									throw new SQLRepositoryException("Missing link from " + sourceTable + " to " + destTable);
								}
								result.add(link);
								destTable = sourceTable;
							}
						}
					}

					// Additionally add the mandatory links between the used tables
					for (Table t1 : tables) {
						// Mandatory links between any ordered pair of requested tables are added
						// even when the shortest path does not use them.
						for (Table t2 : tables) {
							if (t1 != t2) {
								String key = generateLinkKey(t1, t2);
								Link link = _initializedLinks.get(key);
								if ((link != null) && link.isMandatory()) {
									result.add(link);
								}
							}
						}
					}

					// Only a strictly smaller link set replaces the best one, so on a tie the
					// earlier start table wins. Example: start tables A and B both needing 2 links
					// gives A.
					if ((bestResult == null) || (bestResult.size() > result.size())) {
						bestResult = result;
						bestStartTable = startTable;
					}
				}
			}

			// We try everything-> if we have no result, we have an error
			// in this case we throw the missing links of the last try
			if (bestResult != null) {
				usedLinks.addAll(bestResult);
				return bestStartTable;
			} else if (exception != null) {
				// When no start table reaches all tables, the error of the last failing start
				// table is thrown. With no start tables at all the method falls through and
				// returns null.
				throw exception;
			}
		}

		return null;
	}

	public String getOperatorText(int operator) throws IOlapSQLException {
		// Codes 1 to 5 come from the database dialect, the rest are fixed SQL. An unknown code
		// returns null.
		switch (operator) {
		case SqlExpression.OPERATOR_ADD:
			return _database.getAddOperator();
		case SqlExpression.OPERATOR_SUB:
			return _database.getSubOperator();
		case SqlExpression.OPERATOR_MUL:
			return _database.getMulOperator();
		case SqlExpression.OPERATOR_DIV:
			return _database.getDivOperator();
		case SqlExpression.OPERATOR_CONCAT:
			return _database.getConcatOperator();
		case SqlExpression.OPERATOR_LESS:
			return "<";
		case SqlExpression.OPERATOR_LESS_OR_EQUAL:
			return "<=";
		case SqlExpression.OPERATOR_EQUAL:
			return "=";
		case SqlExpression.OPERATOR_UNEQUAL:
			return "<>";
		case SqlExpression.OPERATOR_GREATER:
			return ">";
		case SqlExpression.OPERATOR_GREATER_OR_EQUAL:
			return ">=";
		case SqlExpression.OPERATOR_IS:
			return "IS";
		case SqlExpression.OPERATOR_IS_NOT:
			return "IS NOT";
		case SqlExpression.OPERATOR_AND:
			return "AND";
		case SqlExpression.OPERATOR_OR:
			return "OR";
		case SqlExpression.OPERATOR_IN:
			return "IN";
		case SqlExpression.OPERATOR_LIKE:
			return "LIKE";
		case SqlExpression.OPERATOR_BETWEEN:
			return "BETWEEN";
		}
		return null;
	}

	/**
	 * Maps back only the comparison operators, case-sensitively. Any other text, including "AND"
	 * or "IS", throws.
	 */
	public static int getOperator(String operatorText) throws IOlapSQLException {
		if (operatorText == null) {
			throw new IOlapSQLException("Invalid operator (null)");
		}

		if (operatorText.equals("=")) {
			return SqlExpression.OPERATOR_EQUAL;
		}
		if (operatorText.equals("IN")) {
			return SqlExpression.OPERATOR_IN;
		}
		if (operatorText.equals("LIKE")) {
			return SqlExpression.OPERATOR_LIKE;
		}
		if (operatorText.equals("<>")) {
			return SqlExpression.OPERATOR_UNEQUAL;
		}
		if (operatorText.equals("<")) {
			return SqlExpression.OPERATOR_LESS;
		}
		if (operatorText.equals("<=")) {
			return SqlExpression.OPERATOR_LESS_OR_EQUAL;
		}
		if (operatorText.equals(">")) {
			return SqlExpression.OPERATOR_GREATER;
		}
		if (operatorText.equals(">=")) {
			return SqlExpression.OPERATOR_GREATER_OR_EQUAL;
		}
		if (operatorText.equals("BETWEEN")) {
			return SqlExpression.OPERATOR_BETWEEN;
		}

		throw new IOlapSQLException("Invalid operator " + operatorText);
	}

	// ---------------------------------------------------------------------
	// AUTOLOAD
	// ---------------------------------------------------------------------

	private Table loadTable(Connection connection, String schemaName, String name, int loadDepth) throws IOlapSQLException, SQLException {
		Log.push(Log.trace("Loading table " + name));
		try {
			DatabaseMetaData metaData = connection.getMetaData();

			Table table = null;

			Log.push(Log.trace("Loading columns from database metadata"));
			long columnStart = System.currentTimeMillis();
			ResultSet columnResultSet = metaData.getColumns(_catalogName, schemaName, name, null);
			long columnDuration = System.currentTimeMillis() - columnStart;
			Log.trace("Query executed ( " + (columnDuration / 1000.0) + "s )");
			if (columnResultSet != null) {
				try {
				while (columnResultSet.next()) {
					String tableSchemaName = null;
					String columnName = null;
					short sqlType = 0;

					try {
						// JDBC
						tableSchemaName = columnResultSet.getString("TABLE_SCHEM");
						columnName = columnResultSet.getString("COLUMN_NAME");
						sqlType = columnResultSet.getShort("DATA_TYPE");
					} catch (SQLException e) {
						// ODBC
						try {
							tableSchemaName = columnResultSet.getString("schema");
							columnName = columnResultSet.getString("name");
							sqlType = columnResultSet.getShort("sqltype");
						} catch (SQLException e2) {
							// An ODBC-style lookup that also fails rethrows the JDBC-style error.
							// So does one that yields no column name.
							throw e;
						}
						if (columnName == null) {
							throw e; // previously caught: It was really a JDBC-error :)
						}
					}

					if (tableSchemaName != null) {
						tableSchemaName = tableSchemaName.trim();
					}
					if (columnName != null) {
						columnName = columnName.trim();
					}

					if ((tableSchemaName != null) && (tableSchemaName.length() == 0)) {
						tableSchemaName = null;
					}

					if (table == null) {
						// Without a requested schema, the schema of the first returned column is
						// used and remembered, so later lookups of this name without a schema find
						// the same key.
						if (schemaName == null) {
							schemaName = tableSchemaName;
							_defaultSchematas.put(name, schemaName);
						}
						// create a table only when the first column arrives
						// -> if no column returns no table is created
						table = new Table(getDatabase(), name, schemaName, name, "TABLE", false);
					}

					if (columnName != null) {
						SqlType type = SqlType.getColumnType(sqlType, _database);
						if (type != null) {
							Table.Column column = table.addColumn(columnName, columnName, type);
							Log.trace("Added column '" + column + "' (type = " + type.toString() + ")");
						} else {
							Log.warn("Skipping column " + table.getName() + "." + columnName + " due to unmappable sql-type " + sqlType);
						}
					} else {
						Log.warn(" Invalid column-name " + columnName);
					}
				}
				} finally {
					columnResultSet.close();
				}
			}

			Log.pop();
			if (table != null) {
				addTable(table);
			} else {
				throw new TableNotFoundException("Unknown table '" + name + "'");
			}

			// ----------------------------------------
			// Init size (Check using SELECT COUNT(*)
			// ----------------------------------------
			if (_database.getLoadTableSizes() == true) {
				Log.push(Log.trace("Loading table-size for " + table + "..."));
				try {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT COUNT(*) FROM ").append(table.getSql(true));

					Statement stmt = connection.createStatement();
					try {
					if (_database.getQueryTimeout() != null) {
						stmt.setQueryTimeout(MAX_COUNT_DURATION);
						Log.trace("Query timeout set to " + MAX_COUNT_DURATION);
					}
					long sizeStart = System.currentTimeMillis();
					ResultSet rs = stmt.executeQuery(sql.toString());
					long sizeDuration = System.currentTimeMillis() - sizeStart;
					Log.trace("Query executed ( " + (sizeDuration / 1000.0) + "s )");
					if (rs.next()) {
						long size = rs.getLong(1);
						table.setSize(size);
						Log.trace("Table size is " + size + " rows");
					}
					rs.close();
					} finally {
						stmt.close();
					}
				} catch (Throwable e) {
					// The table size is optional -> failures are ignored
				} finally {
					Log.pop();
				}
			}

			// ----------------------------------------
			// Init links only at first depth
			// ----------------------------------------
			if (_database.getLoadLinks() == true && loadDepth > 0) {
				try {
					Log.push(Log.trace("Loading cross-references from database metadata"));
					Map<String, Link> links = new HashMap<String, Link>();

					boolean newLink = false;

					long linkStart = System.currentTimeMillis();
					ResultSet linkResultSet = metaData.getImportedKeys(_catalogName, schemaName, name);
					long linkDuration = System.currentTimeMillis() - linkStart;
					Log.trace("Query executed ( " + (linkDuration / 1000.0) + "s )");
					try {
					// getImportedKeys returns one row per key column. Rows for the same table pair
					// are merged into one link with one "=" expression per column pair, and
					// newLink queues it only once.
					while (linkResultSet.next()) {
						String sourceTableName = linkResultSet.getString("FKTABLE_NAME");
						String sourceColumnName = linkResultSet.getString("FKCOLUMN_NAME");
						String targetTableName = linkResultSet.getString("PKTABLE_NAME");
						String targetColumnName = linkResultSet.getString("PKCOLUMN_NAME");

						// Referenced tables are looked up in the loaded table's schema, not in the
						// schema reported for the key.
						Table sourceTable = getTable(schemaName, sourceTableName, loadDepth - 1);
						Table targetTable = getTable(schemaName, targetTableName, loadDepth - 1);
						if ((sourceTable != null) && (targetTable != null)) {
							String linkName = "AUTOLINK:" + sourceTable + "-->" + targetTable;
							Link link = links.get(linkName);

							if (link == null) {
								// direction 1: forward link
								link = new Link(linkName, Link.DIRECTION_RIGHT, null, false);
								links.put(linkName, link);
								Log.trace("Added reference " + linkName);
								newLink = true;
							}

							// Imported keys have the loaded table as the foreign-key side, so its
							// column is read from table.
							SqlExpression sourceExpression = new ColExpression(table.getColumn(sourceColumnName));
							SqlExpression targetExpression = new ColExpression(targetTable.getColumn(targetColumnName));
							// operator 8: "="
							BinaryOperatorExpression linkExpression = new BinaryOperatorExpression(this, sourceExpression, SqlExpression.OPERATOR_EQUAL,
									targetExpression);
							link.addExpression(linkExpression);
							Log.trace("Added expression " + linkExpression);

							if (newLink) {
								// Queued rather than added, because the link can only be
								// initialised once both tables exist. initLinks adds it later.
								addLazyLink(link);
								newLink = false;
							}
						}
					}
					} finally {
						linkResultSet.close();
					}

				} catch (Throwable e) {
					// Jdbc does not support this? -> than we can't load the link
					Log.warn("Unable to load cross-references of table '" + table.getName() + "' from database '" + _database.getName() + "' ("
							+ e.getMessage() + ")");
				} finally {
					Log.pop();
				}
			}

			return table;
		} finally {
			Log.pop();
		}
	}

	/**
	 * @pre _database *not* null
	 * @param schema
	 *          Limits the search to a certain schema; tables with schemanames that
	 *          do not match this schema will be ignored if schema is set;
	 *          otherwise it will be ignored
	 * @throws IOlapSQLException
	 */
	public synchronized List<TableInfo> listAllTables(String schema) throws IOlapSQLException {
		Log.push(Log.debug("Listing all tables for schema " + schema));
		try {
			// After the first successful listing, the cached list is returned for every call,
			// whatever schema is passed.
			if (tableInfos != null) {
				return tableInfos;
			}

			String schemaSet = _database.getSchemaNames();
			if (schemaSet == null) {
				// A null schema-name or table-type setting yields an empty list, which is not
				// cached.
				return new ArrayList<TableInfo>();
			}
			String[] schemaNameArray = StringHelper.splitString(schemaSet.trim());

			String tableTypeSet = _database.getTableTypes();
			if (tableTypeSet == null) {
				return new ArrayList<TableInfo>();
			}
			String[] tableTypeArray = StringHelper.splitString(tableTypeSet.trim());

			Connection connection = null;
			ResultSet resultSet = null;
			Log.push(Log.debug("Loading table-list from database"));
			try {
				Set<TableInfo> sortedInfos = new TreeSet<TableInfo>();
				connection = _database.getConnection();

				DatabaseMetaData metaData = connection.getMetaData();
				long listStart = System.currentTimeMillis();
				resultSet = metaData.getTables(_catalogName, schema, null, tableTypeArray);
				long listDuration = System.currentTimeMillis() - listStart;
				Log.debug("Metadata-query executed ( " + (listDuration / 1000.0) + "s )");
				while (resultSet.next()) {
					String catalogName = null;
					String schemaName = null;
					String tableName = null;
					String tableType = null;

					try {
						// First, try to get the infosch by the JDBC-names
						catalogName = resultSet.getString("TABLE_CAT");
						schemaName = resultSet.getString("TABLE_SCHEM");
						tableName = resultSet.getString("TABLE_NAME");
						tableType = resultSet.getString("TABLE_TYPE");
					} catch (SQLException e) {
						// if the ODBC-driver throws an JDBC-error, we're sure that
						// it's an ODBC-driver; we try to fetch the infos with ODBC
						// field-names (if an ODBC-driver does not throw an error we may
						// get broken results; if the field-names does not match, but the
						// driver is an ODBC-driver we have here anyway an error)
						try {
							catalogName = resultSet.getString("catalog");
							schemaName = resultSet.getString("schema");
							tableName = resultSet.getString("table");
							tableType = resultSet.getString("type");
						} catch (SQLException e2) {
							// If we reach here we have an ODBC-driver with bad columns (or
							// another JDBC->ODBC bridge (which is bad)
							// -> we'll just throw the original error happened
							// (TABLE_CAT was not found)
							throw e;
						}
					}

					if (catalogName != null) {
						catalogName = catalogName.trim();
					}
					if (schemaName != null) {
						schemaName = schemaName.trim();
					}
					if (tableName != null) {
						tableName = tableName.trim();
					}

					if ((catalogName != null) && (catalogName.length() == 0)) {
						catalogName = null;
					}
					if ((schemaName != null) && (schemaName.length() == 0)) {
						schemaName = null;
					}

					// Rows pass if the catalog matches when one is configured, and the schema is
					// null or matches the wildcard list. They must also match the requested schema
					// when one is given, and match the TableNames filter.
					if (((_catalogName == null) || (_catalogName.equals(catalogName)))
							&& ((schemaName == null) || (StringHelper.compareWithWildcards(schemaNameArray, schemaName)))
							&& ((schema == null) || (schema.equals(schemaName))) && (matchesTableNames(tableName))) {
						// Checked before adding, so with a limit of 100 the 101st distinct
						// matching table throws. The TreeSet counts only distinct entries.
						if ((_maxTableCount != 0) && (sortedInfos.size() >= _maxTableCount)) {
							throw new IOlapSQLException(
									"Too many tables found (>" + _maxTableCount + "), "
											+ "please select tables in the Database/TableNames property or set the schema-name to a schema with less tables");
						}

						Log.debug("Found table '" + tableName + "' (catalog=" + catalogName + ", schema=" + schemaName + ", type=" + tableType + ")");
						TableInfo tableInfo = new TableInfo(tableName, schemaName, tableType, false, null);
						sortedInfos.add(tableInfo);
					}

				}
				tableInfos = new ArrayList<TableInfo>(sortedInfos);
				return tableInfos;
			} catch (SQLException e) {
				Log.error(e);
				return new ArrayList<TableInfo>();
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException e) {
					Log.error(e);
				}
				Log.pop();
			}
		} finally {
			Log.pop();
		}
	}

	public synchronized void initLinks() throws IOlapSQLException {
		List<Link> copy = new ArrayList<Link>(_newLinks);
		_newLinks.clear();

		for (Link link : copy) {
			// Links whose init() fails are dropped, not requeued.
			if (link.init()) {
				addLink(link);
			}
		}
	}

	private String generateLinkKey(Table source, Table target) {
		// With a null target this yields only the "SOURCE-->" prefix used for searching in
		// getUsedLinks.
		String key = new StringBuilder(String.valueOf(source.getIdentifierWithSchema())).append("-->").toString();
		if (target != null) {
			key = new StringBuilder(key).append(target.getIdentifierWithSchema()).toString();
		}
		return key;
	}

	private boolean matchesTableNames(String tableName) {
		if (tableName == null) {
			return false;
		}

		String tableSet = _database.getTableNames();
		// No TableNames setting accepts every non-null name.
		if (tableSet == null) {
			return true;
		}

		String[] tableNameArray = StringHelper.splitString(tableSet.trim());
		for (int n = 0; n < tableNameArray.length; n++) {
			tableNameArray[n] = StringHelper.trim(tableNameArray[n]);
		}

		return StringHelper.compareWithWildcards(tableNameArray, tableName);
	}

	private void loadFunctions() {
		functions = new HashMap<String, Function>();
	}

	public synchronized boolean hasFunction(String symbol) {
		loadFunctions();
		return functions.containsKey(symbol);
	}

	public synchronized Function getFunction(String name) {
		loadFunctions();
		return functions.get(name);
	}
}
