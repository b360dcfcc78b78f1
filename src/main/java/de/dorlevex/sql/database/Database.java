package de.dorlevex.sql.database;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.util.StringHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * This class has some constants for connection-management and methods to create/close/search database-connections The
 * JDBC-connections are taken care of by the apache-commons-DBCP-library
 */
public abstract class Database {
	/**
	 * Classpath resource read by loadProperties; if it is missing, loading fails with an
	 * IOlapSQLException.
	 */
	static final String DB_PROPERTIES = "de/dorlevex/sql/db.properties";
	protected static final int CONNECT_TRIES = 30;
	protected static final int CONNECT_PAUSE = 1000;
	protected static final int RECONNECT_TRIES = 5;
	private static long _nextId = 0;
	/**
	 * Registry of live Database objects keyed by id. The default ReferenceMap holds values softly,
	 * so an unreachable Database can drop out under memory pressure. The map is not synchronized
	 * itself, so every access locks on it.
	 */
	private static ReferenceMap _databases = new ReferenceMap();
	/**
	 * Each thread gets its own connection, keyed by the Thread object. An entry stays until
	 * removeThreadConnection drops it.
	 */
	private Map<Thread, ThreadConnection> _threads = Collections.synchronizedMap(new HashMap<Thread, ThreadConnection>());
	private boolean propertiesLoaded = false;
	private String _name, _user, _password, _schema, _concatOperator;
	private String _tableStartBracket = null, _tableEndBracket = null;
	private String _columnStartBracket = null, _columnEndBracket = null;
	private String _schemaNames = null, _tableTypes = null, _tableNames = null;
	private Integer _maxINCount, _queryTimeout;
	private Boolean _useSchema;
	private String _singleInOperator;
	private String _escapeCharacter;
	private Map<Integer, SqlType> _typeMappings = new HashMap<Integer, SqlType>();
	private String _charset;
	private String _limitSyntax;
	private Boolean _isGroupingByIndex, _isGroupingBySubselect, _loadTableSizes, _loadLinks;
	private boolean _isReadOnly;
	private String initialQuery;
	private int fetchSize;
	private List<String> users = new ArrayList<String>();
	private SQLRepository _sqlRepository;
	private Boolean _isOrderingByIndex;
	private Boolean _useJoins;
	private Boolean _useAliases;
	private String id;
	
	/**
	 * Constructor saves the parameters
	 * @param isReadOnly
	 * @param initialQuery
	 * @param fetchSize
	 */
	public Database(String name, String user, String password, String schema, String concatOperator, String tableStartBracket, String tableEndBracket, String columnStartBracket,
			String columnEndBracket, String schemaNames, String tableTypes, String tableNames, Integer maxINCount, String singleInOperator, Integer queryTimeout, Boolean useSchema, Boolean useAliases,
			String escapeCharater, String charset, Boolean loadTableSizes, Boolean loadLinks, Boolean isGroupingByIndex, Boolean isGroupingBySubselect, Boolean isOrderingByIndex,
			Boolean isUsingJoins, boolean isReadOnly, String initialQuery, int fetchSize) {
		// The id is the registry key used by the constructor and by close(String).
		synchronized (Database.class) {
			id = Long.toString(_nextId++);
		}
		_name = name;
		_user = user;
		_password = password;
		_schema = schema;
		_concatOperator = concatOperator;
		_maxINCount = maxINCount;
		_queryTimeout = queryTimeout;
		_useSchema = useSchema;
		_useAliases = useAliases;
		_singleInOperator = singleInOperator;
		_tableStartBracket = tableStartBracket;
		_tableEndBracket = tableEndBracket;
		_columnStartBracket = columnStartBracket;
		_columnEndBracket = columnEndBracket;
		_schemaNames = schemaNames;
		_tableTypes = tableTypes;
		_tableNames = tableNames;
		_escapeCharacter = escapeCharater;
		_charset = charset;
		_loadTableSizes = loadTableSizes;
		_loadLinks = loadLinks;
		_isGroupingByIndex = isGroupingByIndex;
		_isGroupingBySubselect = isGroupingBySubselect;
		_isOrderingByIndex = isOrderingByIndex;
		_useJoins = isUsingJoins;
		_isReadOnly = isReadOnly;
		this.initialQuery = initialQuery;
		this.fetchSize = fetchSize;
		// Registration happens in the constructor, so a Database is listed before any user has
		// called reuse.
		synchronized (_databases) {
			_databases.put(id, this);
		}
	}
	
	/**
	 * Returns the databases which are currently in usage (that means are not closed by all users)
	 *
	 * @return a collection of databases
	 */
	public static Collection<Database> getDatabases() {
		synchronized (_databases) {
			// Returns a copy, so callers can iterate without holding the registry lock.
			return new ArrayList<Database>(_databases.values());
		}
	}
	
	/**
	 * Loads all custom properties
	 *
	 * @throws IOlapSQLException
	 *             if resources cannot be loaded or a major failure happens
	 */
	protected void loadProperties() throws IOlapSQLException {
		// The flag is set before loading, so a failed load is never retried. Later getters then
		// fall back to their built-in defaults.
		if (propertiesLoaded) {
			return;
		}
		propertiesLoaded = true;
		try {
			Properties p;
			InputStream inputStream;
			// A connection is opened only to read the product name. That name picks the matching
			// section of the properties file.
			Connection connection = getConnection();
			// Used when the driver returns no metadata.
			String productName = "Unknown";
			try {
				final DatabaseMetaData metaData = connection.getMetaData();
				if (metaData != null) {
					productName = metaData.getDatabaseProductName();
				}
			} finally {
				connection.close();
			}
			inputStream = Database.class.getClassLoader().getResourceAsStream(DB_PROPERTIES);
			if (inputStream == null) {
				throw new IOlapSQLException(DB_PROPERTIES + " not found in classpath");
			}
			p = new Properties();
			try {
				p.load(inputStream);
			} finally {
				inputStream.close();
			}
			final DatabaseProperties worker = new DatabaseProperties(p, productName);
			// Values given to the constructor or setters win. Only fields still null are filled
			// from the properties file.
			Log.push(Log.trace("Setting individual connection-properties"));
			if (_concatOperator == null) {
				_concatOperator = worker.getConcatOperator();
			}
			Log.trace("concatOperator = " + _concatOperator);
			if (_maxINCount == null) {
				_maxINCount = worker.getMaxINCount();
			}
			Log.trace("maxINCount = " + _maxINCount);
			if (_singleInOperator == null) {
				_singleInOperator = worker.getSingleInOperator();
			}
			Log.trace("sinleInOperator = " + _singleInOperator);
			if (_queryTimeout == null) {
				_queryTimeout = worker.getTimeout();
			}
			Log.trace("queryTimeout = " + _queryTimeout);
			if (_useAliases == null) {
				_useAliases = worker.getUseAliases();
			}
			Log.trace("useAliases = " + _useAliases);
			if (_isGroupingByIndex == null) {
				_isGroupingByIndex = worker.getGroupByIndex();
			}
			Log.trace("groupByIndex = " + _isGroupingByIndex);
			if (_isGroupingBySubselect == null) {
				_isGroupingBySubselect = worker.getGroupBySubselect();
			}
			Log.trace("groupBySubselect = " + _isGroupingBySubselect);
			if (_isOrderingByIndex == null) {
				_isOrderingByIndex = worker.getOrderByIndex();
			}
			Log.trace("orderByIndex = " + _isOrderingByIndex);
			if (_useSchema == null) {
				_useSchema = worker.getUseSchema();
			}
			Log.trace("useSchema = " + _useSchema);
			if (_useJoins == null) {
				_useJoins = worker.getUseJoins();
			}
			Log.trace("useJoins = " + _useJoins);
			if (_tableStartBracket == null) {
				_tableStartBracket = worker.getTableStart();
			}
			Log.trace("tableStartBracket = " + _tableStartBracket);
			if (_tableEndBracket == null) {
				_tableEndBracket = worker.getTableEnd();
			}
			Log.trace("tableEndBracket = " + _tableEndBracket);
			if (_columnStartBracket == null) {
				_columnStartBracket = worker.getColumnStart();
			}
			Log.trace("columnStartBracket = " + _columnStartBracket);
			if (_columnEndBracket == null) {
				_columnEndBracket = worker.getColumnEnd();
			}
			Log.trace("columnEndBracket = " + _columnEndBracket);
			if (_escapeCharacter == null) {
				_escapeCharacter = worker.getEscapeCharacter();
			}
			Log.trace("escapeCharacter = " + _escapeCharacter);
			if (_charset == null) {
				_charset = worker.getDefaultCharset();
			}
			Log.trace("charset = " + _charset);
			if (_loadTableSizes == null) {
				_loadTableSizes = worker.getLoadTableSizes();
			}
			Log.trace("loadTableSizes = " + _loadTableSizes);
			if (_loadLinks == null) {
				_loadLinks = worker.getLoadLinks();
			}
			Log.trace("loadLinks = " + _loadLinks);
			// A value set through setLimitSyntax before the first load is kept. The trace line
			// appears only when the value comes from the file.
			if (_limitSyntax == null) {
				_limitSyntax = worker.getLimitSyntax();
				Log.trace("limitSyntax = " + _limitSyntax);
			}
			// Always replaced wholesale, unlike the fields above. Mappings are not taken from the
			// constructor.
			_typeMappings = worker.getTypeMappings();
			Log.trace("typeMappings = " + _typeMappings);
			Log.pop();
		} catch (IOlapSQLException e) {
			// Rethrown as is, so the "not found" message is not wrapped twice.
			throw e;
		} catch (Exception e) {
			// Any other failure (SQL, I/O) is wrapped with its message kept.
			throw new IOlapSQLException(e.getMessage(), e);
		}
	}
	
	/**
	 * Method getName returns the unique name of this connection
	 *
	 * @return the name of the connection
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * Method getUser returns the user
	 *
	 * @return the user this connection is opened with
	 */
	public String getUser() {
		return _user;
	}
	
	/**
	 * Method getPassword returns the password
	 *
	 * @return the password this connection is opened with
	 */
	public String getPassword() {
		return _password;
	}
	
	/**
	 * Method getSchema returns the schema
	 *
	 * @return the schema this connection should execute its statements
	 */
	public String getSchema() {
		return _schema;
	}
	
	/**
	 * Set the associated sql repository
	 *
	 * @param sqlRepository
	 */
	public void setSqlRepository(SQLRepository sqlRepository) {
		_sqlRepository = sqlRepository;
	}
	
	/**
	 * Method getSqlRepository returns the sql repository for this data source
	 *
	 * @return the sqlrepository
	 */
	public SQLRepository getSqlRepository() throws IOlapSQLException {
		return _sqlRepository;
	}
	
	/**
	 * Returns the connection of the current thread, opening a new one if there is none or it is closed
	 *
	 * @return the connection
	 * @throws IOlapSQLException
	 *             if the connections cannot be established
	 */
	public Connection getConnection() throws IOlapSQLException {
		try {
			// A missing entry or a closed connection is replaced by a fresh one from
			// createConnection. Otherwise the existing wrapper is reused and addThread is called
			// on it.
			ThreadConnection threadConnection = _threads.get(Thread.currentThread());
			if ((threadConnection == null) || threadConnection.isClosed()) {
				final Connection conn = createConnection();
				threadConnection = new ThreadConnection(this, conn);
				_threads.put(Thread.currentThread(), threadConnection);
			} else {
				threadConnection.addThread();
			}
			return threadConnection;
		} catch (IOlapSQLException e) {
			throw e;
		} catch (Exception e) {
			throw new IOlapSQLException(e);
		}
	}
	
	/**
	 * Method createConnection creates a new connection to the database
	 *
	 * @return the new and open connection
	 * @throws IOlapSQLException
	 *             if the connection could not be created
	 */
	public abstract Connection createConnection() throws IOlapSQLException;
	
	/**
	 * Returns the number of parameter an IN-statement may have
	 *
	 * @return the number of parameter of an IN-parameter
	 * @throws IOlapSQLException
	 *             if the maximal count of INs cannot be loaded
	 */
	public int getMaxINCount() throws IOlapSQLException {
		loadProperties();
		// 500 is the fallback when neither the constructor nor the properties gave a value.
		if (_maxINCount != null) {
			return _maxINCount;
		}
		return 500;
	}
	
	/**
	 * Returns the add-operator for the current SQL-dialect
	 *
	 * @return the symbol of the add operator
	 */
	public String getAddOperator() {
		return "+";
	}
	
	/**
	 * Returns the sub-operator for the current SQL-dialect
	 *
	 * @return the symbol of the sub operator
	 */
	public String getSubOperator() {
		return "-";
	}
	
	/**
	 * Returns the mul-operator for the current SQL-dialect
	 *
	 * @return the symbol of the mul operator
	 */
	public String getMulOperator() {
		return "*";
	}
	
	/**
	 * Returns the div-operator for the current SQL-dialect
	 *
	 * @return the symbol of the div operator
	 */
	public String getDivOperator() {
		return "/";
	}
	
	/**
	 * Returns the concat-operator for the current SQL-dialect
	 *
	 * @return the symbol of the concat operator
	 * @throws IOlapSQLException
	 *             if the properties cannot be loaded
	 */
	public String getConcatOperator() throws IOlapSQLException {
		loadProperties();
		// Standard SQL concatenation is used when nothing was configured.
		if (_concatOperator == null) {
			return "||";
		} else {
			return _concatOperator;
		}
	}
	
	/**
	 * Returns the query timeout
	 *
	 * @return the timeout
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public Integer getQueryTimeout() throws IOlapSQLException {
		loadProperties();
		return _queryTimeout;
	}
	
	/**
	 * Returns whether aliases should be used for statements that depend on those aliases. If this returns false, the system
	 * tries to insert the "real" column name instead of an alias
	 *
	 * @return whether aliases should be used or not
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isUsingAliases() throws IOlapSQLException {
		loadProperties();
		if (_useAliases != null) {
			return _useAliases;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the GROUP BY-command groups by the column index. That means instead of grouping by the column
	 * <i>calendar_month</i>, the index is used like <i>1</i> if that column is the first in the select-statement
	 *
	 * @return true for index-grouping, else false. If nothing is specified, false is returned.
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isGroupingByIndex() throws IOlapSQLException {
		loadProperties();
		if (_isGroupingByIndex != null) {
			return _isGroupingByIndex;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the GROUP BY-command groups by subselect rather than by columns.
	 *
	 * @return true for subselect-grouping, else false. If nothing is specified, false is returned.
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isGroupingBySubselect() throws IOlapSQLException {
		loadProperties();
		if (_isGroupingBySubselect != null) {
			return _isGroupingBySubselect;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the ORDER BY-command orders by the column index. That means instead of ordering by the column
	 * <i>calendar_month</i>, the index is used like <i>1</i> if that column is the first in the select-statement
	 *
	 * @return true for index-order, else false. If nothing is specified, false is returned.
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isOrderingByIndex() throws IOlapSQLException {
		loadProperties();
		if (_isOrderingByIndex != null) {
			return _isOrderingByIndex;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the schema should be passed as "schema"-parameter rather than as "catalog"-parameter for
	 * metadata-requests to the jdbc-driver. If nothing is specified, true is returned.
	 *
	 * @return true if the jdbc-drivers needs schemas rather than catalogs; false otherwise
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isUsingSchema() throws IOlapSQLException {
		loadProperties();
		if (_useSchema != null) {
			return _useSchema;
		} else {
			// Unlike the other flags, this defaults to true.
			return true;
		}
	}
	
	/**
	 * Returns true if the statements should be built using joins rather than filter conditions
	 *
	 * @return true if the jdbc-drivers needs joins, else false
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public boolean isUsingJoins() throws IOlapSQLException {
		loadProperties();
		if (_useJoins != null) {
			return _useJoins;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the table types the system should search for tables
	 *
	 * @return the needed table types for this connection
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getTableTypes() throws IOlapSQLException {
		loadProperties();
		if (_tableTypes != null) {
			return _tableTypes;
		} else {
			// Comma-separated list, used when the constructor gave none.
			return "TABLE,VIEW,ALIAS";
		}
	}
	
	/**
	 * Returns the wanted table names for this connection
	 *
	 * @return the wanted table names for this connection
	 */
	public String getTableNames() {
		return _tableNames;
	}
	
	/**
	 * Returns the wanted schemas for this connection
	 *
	 * @return the schemas
	 */
	public String getSchemaNames() {
		return _schemaNames;
	}
	
	/**
	 * Returns the character the table-name should be astarted with, when using a statement. Example: The example is typed
	 * in bold, while the specific string of the driver is typed in <i>italic</i>:<br>
	 * <code>
	 * <b>SELECT *</b><br>
	 * <b>&nbsp;FROM</b>&nbsp;&nbsp;<b><i>[</i></b>ABC<b><i>]</i></b><br>
	 * <b>&nbsp;</b>...</code>
	 *
	 * @return the starting character
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getTableStartBracket() throws IOlapSQLException {
		loadProperties();
		return _tableStartBracket;
	}
	
	/**
	 * Returns the character the table-name should be ended with, when using a statement.<br>
	 * Example: The example is typed in bold, while the specific string of the driver is typed in <i>italic</i>:<br>
	 * <code>
	 * <b>SELECT *</b><br>
	 * <b>&nbsp;FROM</b>&nbsp;&nbsp;<b>[ABC<i>]</i></b><br>
	 * <b>&nbsp;</b>...</code>
	 *
	 * @return the ending character
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getTableEndBracket() throws IOlapSQLException {
		loadProperties();
		return _tableEndBracket;
	}
	
	/**
	 * Returns the character the column-name should be started with, when using a statement.<br>
	 * Example: The example is typed in bold, while the specific string of the driver is typed in <i>italic</i>:<br>
	 * <code>
	 * <b>SELECT</b><br>
	 * <b>&nbsp;&nbsp;</b><b><i>[</i></b>ABC<b><i>]</i></b><br>
	 * <b>&nbsp;FROM</b>&nbsp;&nbsp;TABLE<br>
	 * <b>&nbsp;</b>...</code>
	 *
	 * @return the starting character
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getColumnStartBracket() throws IOlapSQLException {
		loadProperties();
		return _columnStartBracket;
	}
	
	/**
	 * Returns the character the column-name should be ended with, when using a statement.<br>
	 * Example: The example is typed in bold, while the specific string of the driver is typed in <i>italic</i>:<br>
	 * <code>
	 * <b>SELECT</b><br>
	 * <b>&nbsp;&nbsp;</b><b>[ABC<i>]</i></b><br>
	 * <b>&nbsp;FROM</b>&nbsp;&nbsp;TABLE<br>
	 * <b>&nbsp;</b>...</code>
	 *
	 * @return the ending character
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getColumnEndBracket() throws IOlapSQLException {
		loadProperties();
		return _columnEndBracket;
	}
	
	/**
	 * Returns the escape character to escape double-characters in strings for qualifiers an for like-operators
	 *
	 * @return the escape character
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getEscapeCharacter() throws IOlapSQLException {
		loadProperties();
		if (_escapeCharacter == null) {
			return "\\";
		} else {
			return _escapeCharacter;
		}
	}
	
	/**
	 * Method getTypeMapping returns the SqlType-constant for a given jdbc-type e.g. <i>Types.CHAR</i> => <i>SqlType.CHAR</i>.
	 * This is for converting the type of SQL-function-call (retrieved by jdbc) into the internal representation of those
	 * types
	 *
	 * @param type
	 *            the jdbc-type
	 * @return the internal type
	 * @throws IOlapSQLException
	 *             if the properties cannot be loaded
	 */
	public SqlType getTypeMapping(int type) throws IOlapSQLException {
		loadProperties();
		// Returns null for a JDBC type with no mapping.
		return _typeMappings.get(new Integer(type));
	}
	
	/**
	 * Method setQueryTimeout applies the fetch size and the remaining query timeout to a statement
	 * 
	 * @param stmt
	 *            the statement to apply the timeout to
	 * @param timeoutTimestamp
	 *            the point of time to calculate the timeout from
	 * @param fetchSize
	 *            the fetch size; 0 uses the fetch size of this database
	 */
	public void setQueryTimeout(Statement stmt, long timeoutTimestamp, int fetchSize) throws IOlapSQLException, SQLException {
		// A fetch size of 0 from the caller falls back to this database's fetch size. If both are
		// 0, the driver default is left alone.
		if (fetchSize == 0) {
			fetchSize = this.fetchSize;
		}
		if (fetchSize != 0) {
			try {
				stmt.setFetchSize(fetchSize);
			} catch (Exception e) {
				// A driver that rejects the fetch size only gets logged; the query still runs.
				Log.error(e);
			}
		}
		// A configured timeout of 0 means no timeout is set on the statement at all, not even the
		// deadline.
		if (getQueryTimeout() != null && getQueryTimeout() == 0) {
			return;
		}
		// Seconds left until the deadline, truncated. Example: a deadline 10,500 ms away gives 10.
		// With a database timeout of 5 the statement gets 5. A negative database timeout is
		// ignored, so only the deadline counts.
		int timeout = (int) ((timeoutTimestamp - System.currentTimeMillis()) / 1000);
		if ((getQueryTimeout() != null) && (getQueryTimeout() > 0)) {
			int databaseTimeout = (int) getQueryTimeout();
			timeout = Math.min(databaseTimeout, timeout);
		}
		// Less than one second left truncates to 0, so the query fails before it is sent.
		if (timeout <= 0) {
			throw new IOlapSQLException("Query timed out");
		}
		try {
			// Drivers that do not support query timeouts are tolerated.
			stmt.setQueryTimeout(timeout);
		} catch (Throwable e) {
			// ignored
		}
		Log.debug("Query timeout = " + timeout + "s");
	}
	
	/**
	 * Method setFetchSize sets the fetch size of a statement
	 * 
	 * @param stmt
	 *            the statement to apply the fetch size to
	 * @param rows
	 *            the number of rows that should be fetched at once
	 */
	public void setFetchSize(Statement stmt, int rows) throws IOlapSQLException, SQLException {
		// Errors from the driver are swallowed, so an unsupported fetch size has no effect.
		try {
			stmt.setFetchSize(rows);
		} catch (Throwable e) {
			// ignored
		}
	}
	
	/**
	 * Method getDefaultCharset returns the default charset for this jdbc-connection
	 *
	 * @return the needed charset
	 * @throws IOlapSQLException
	 *             if properties cannot be loaded
	 */
	public String getDefaultCharset() throws IOlapSQLException {
		loadProperties();
		return _charset;
	}
	
	/**
	 * Returns the single IN-operator for this database-connection, for SQL-dialects that allow only one parameter within an
	 * IN-operator. Example:
	 *
	 * <pre>
	 * SELECT CITIES
	 *   FROM TABLE
	 *  WHERE COUNTRY IN('Germany')
	 * </pre>
	 *
	 * @return the symbol of the single parameter IN-operator or null if there is no such operator available
	 * @throws IOlapSQLException
	 *             if the properties cannot be loaded
	 */
	public String getSingleInOperator() throws IOlapSQLException {
		loadProperties();
		return _singleInOperator;
	}
	
	/**
	 * Method setLimitSyntax stores the syntax for limiting results; this is dependent on the jdbc-implementation
	 *
	 * @param limitSyntax
	 *            the syntax
	 */
	public void setLimitSyntax(String limitSyntax) {
		_limitSyntax = limitSyntax;
	}
	
	/**
	 * Method getLimitSyntax returns how to limit the number of results for this connection
	 *
	 * @return the syntax
	 * @throws IOlapSQLException
	 *             if the properties cannot be loaded
	 */
	public String getLimitSyntax() throws IOlapSQLException {
		loadProperties();
		return _limitSyntax;
	}
	
	/**
	 * Method getLoadTableSizes returns whether the table sizes should be loaded for a connection or not
	 *
	 * @return true if table sizes should be loaded; else false
	 * @throws IOlapSQLException
	 *             if the properties cannot be loaded
	 */
	public boolean getLoadTableSizes() throws IOlapSQLException {
		loadProperties();
		if (_loadTableSizes == null) {
			return false;
		} else {
			return _loadTableSizes;
		}
	}
	
	/**
	 * Method getLoadLinks returns whether this database should load inter-table-relationships
	 *
	 * @return true if relations should be loaded; else false
	 * @throws IOlapSQLException
	 *             if the propertie scannot be loaded
	 */
	public boolean getLoadLinks() throws IOlapSQLException {
		loadProperties();
		if (_loadLinks == null) {
			// Unlike the other load flags, links are loaded unless switched off.
			return true;
		} else {
			return _loadLinks;
		}
	}
	
	/**
	 * Closes the connection for the given user
	 *
	 * @param user
	 *            the user who is wanting to close
	 */
	public void close(String user) throws IOlapSQLException {
		// Users are matched with equals on the list. A user not registered through reuse cannot
		// close.
		if (!users.contains(user)) {
			throw new IOlapSQLException("Database closed by invalid object " + user);
		} else {
			users.remove(user);
			// When the last user leaves, the database is dropped from the registry, and
			// getDatabases no longer lists it.
			if (users.isEmpty()) {
				synchronized (_databases) {
					_databases.remove(id);
				}
			}
		}
	}
	
	/**
	 * Adds a user to this dataseource which declares that he wants to use the object
	 *
	 * @param user
	 *            the user who wants to use the connections
	 */
	public void reuse(String user) throws IOlapSQLException {
		// Each user may register only once. A second reuse without a close throws.
		if (users.contains(user)) {
			throw new IOlapSQLException("Database reused by invalid object " + user + " (already in user-list)");
		} else {
			users.add(user);
		}
	}
	
	/**
	 * Returns the users of this data source
	 *
	 * @return a string-list with the users
	 */
	public List<String> getUsers() {
		// Returns the live list, so changes by close and reuse show through.
		return users;
	}
	
	protected void removeThreadConnection(Thread thread) {
		_threads.remove(thread);
	}
	
	/**
	 * Returns whether or not this connection is open
	 *
	 * @return true, if this connection is closed, else false
	 */
	public boolean isClosed() {
		// Closed here means no registered users. It says nothing about the per-thread connections.
		return users.isEmpty();
	}
	
	public abstract int getAvailable();
	
	public int getUsed() {
		// Counts threads with an entry, including entries whose connection has been closed but not
		// yet removed.
		return _threads.size();
	}
	
	public Collection<Thread> getThreads() {
		// The live key set of the synchronized map, not a copy.
		return _threads.keySet();
	}
	
	public boolean isReadOnly() {
		return _isReadOnly;
	}
	
	protected void performInitialQuery(Connection connection) {
		// A null or blank initial query means nothing is run.
		if ((initialQuery == null) || (initialQuery.trim().length() == 0)) {
			return;
		}
		// Several statements may be given, separated by ";". Blank pieces, such as the one after a
		// trailing ";", are skipped.
		final String[] split = StringHelper.splitString(initialQuery, ";");
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			for (int i=0; i<split.length; i++){
				if (split[i].trim().length()>0){
					Log.debug("Performing initial query " + split[i]);
					stmt.execute(split[i]);
				}
			}
		} catch (final Throwable t) {
			// The first failing statement stops the rest. The error is logged, not thrown, so the
			// connection is still handed out.
			Log.error(t);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (final SQLException e) {
					Log.error(e);
				}
			}
		}
	}
	
	/**
	 * Test the connection.
	 * 
	 * @throws IOlapSQLException
	 */
	public abstract void testConnection() throws IOlapSQLException;

}
