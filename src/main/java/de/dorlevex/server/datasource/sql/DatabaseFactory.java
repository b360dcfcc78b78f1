/*
 * Builds and caches Database objects from an XML database configuration, keyed by the
 * configuration's marshalled text. createDatabase returns a cached open database when there is
 * one. Otherwise it builds a data-source or driver/URL database, optionally tests the connection,
 * and fills an SQLRepository through crateRepository, which adds tables, aliases,
 * table-expressions and links in that order. In lazy mode the connection test, alias
 * initialisation and link initialisation are deferred. clearDatabaseCache drops the entry for a
 * configuration, so the next createDatabase call builds a new database.
 */
package de.dorlevex.server.datasource.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.database.DatasourceDatabase;
import de.dorlevex.sql.database.DriverDatabase;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.Link;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.config.AliasType;
import de.dorlevex.xml.data.config.ColumnType;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.data.config.LinkType;
import de.dorlevex.xml.data.config.LinkexpressionType;
import de.dorlevex.xml.data.config.TableType;
import de.dorlevex.xml.data.config.TableexpressionType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.collections.map.ReferenceMap;
import org.jibx.runtime.JiBXException;

public class DatabaseFactory extends BasicFactory {

	/**
	 * The no-argument ReferenceMap holds its values softly, so an entry can disappear when memory
	 * runs low; createDatabase then just builds the database again.
	 */
	private static Map<String, Database> _databases;

	static {
		// Cache of built databases keyed by the marshalled config (see generateKey). Each access
		// in this class is wrapped in synchronized.
		_databases = new ReferenceMap();
	}

	/**
	 * Returns the database for the given configuration and reuses a cached open one. A closed
	 * cached entry is evicted, but its repository is kept and reattached to the new database, so
	 * table metadata is not built again.
	 */
	public static Database createDatabase(final IOlapProcess process, final DatabaseType databaseConfig, boolean lazy,
			final String user) throws IOlapException {
		try {
			Log.push(Log.trace("Creating database '" + databaseConfig.getName() + "'"));
			// forceConnection overrides lazy, so the connection and metadata are checked up front.
			if (lazy && databaseConfig.isForceConnection()) {
				lazy = false;
			}
			SQLRepository sqlRepository = null;
			// generateKey also clears the configuration's model as a side effect.
			final String databaseKey = generateKey(databaseConfig);
			Database current = null;
			// The lock covers only the lookup, so two callers that miss at the same time can both
			// build a database, and the later put replaces the earlier entry.
			synchronized (_databases) {
				current = _databases.get(databaseKey);
			}
			if (current != null && current.isClosed()) {
				sqlRepository = current.getSqlRepository();
				Log.trace("Removing closed database '" + current + "' from cache");
				synchronized (_databases) {
					_databases.remove(databaseKey);
				}
				current = null;
			}
			if (current != null) {
				Log.trace("Reusing cached database '" + current + "'");
				current.reuse(user);
				return current;
			}
			// A null value means the setting was absent, and it is passed on as null rather than
			// false.
			Boolean useSchema = null;
			if (databaseConfig.getUseSchema() != null) {
				useSchema = new Boolean(databaseConfig.getUseSchema());
			}
			Boolean useAliases = null;
			if (databaseConfig.getUseAliases() != null) {
				useAliases = new Boolean(databaseConfig.getUseAliases());
			}
			final Map<String, String> properties = new HashMap();
			final String propertiesText = databaseConfig.getConnectionProperties();
			// Connection properties come as 'key=value' pairs separated by ';'. For 'a=1;b=2;c'
			// the map gets a=1 and b=2. The part 'c' is dropped, and so is any part with more than
			// one '=', such as 'x=y=z'.
			if (propertiesText != null) {
				final String[] parts = propertiesText.split("\\;");
				for (final String part : parts) {
					String[] pair;
					pair = part.split("\\=");
					if (pair.length == 2) {
						properties.put(pair[0], pair[1]);
					}
				}
			}
			// A configured data-source takes precedence over driver/url. When not lazy, lookup
			// runs first, so a missing JNDI name fails here with a NamingException.
			if (databaseConfig.getDatasource() != null) {
				if (!lazy) {
					DatasourceDatabase.lookup(databaseConfig.getDatasource());
				}
				current = new DatasourceDatabase(databaseConfig.getName(), databaseConfig.getDatasource(),
						databaseConfig.getUser(), databaseConfig.getPassword(), databaseConfig.getSchema(),
						databaseConfig.getConcatOperator(), databaseConfig.getTableStartBracket(),
						databaseConfig.getTableEndBracket(), databaseConfig.getColumnStartBracket(),
						databaseConfig.getColumnEndBracket(), databaseConfig.getSchemaNames(),
						databaseConfig.getTableTypes(), databaseConfig.getTableNames(), databaseConfig.getMaxInCount(),
						databaseConfig.getSingleInOperator(), databaseConfig.getQueryTimeout(), useSchema, useAliases,
						databaseConfig.getEscapeCharacter(), databaseConfig.getCharset(),
						databaseConfig.isLoadTableSizes(), databaseConfig.isLoadLinks(), databaseConfig.isGroupByIndex(),
						databaseConfig.isGroupBySubselect(), databaseConfig.getOrderByIndex(),
						databaseConfig.getUseJoins(), databaseConfig.isReadOnly(), databaseConfig.getInitialQuery(),
						databaseConfig.getFetchSize());
			} else {
				// Without a data-source, both driver and url are required; this error is rewrapped
				// by the generic catch below.
				if (databaseConfig.getDriver() == null || databaseConfig.getUrl() == null) {
					throw new IOlapError("Database must either define datasource or driver/url");
				}
				current = new DriverDatabase(databaseConfig.getName(), databaseConfig.getDriver(),
						databaseConfig.getUrl(), databaseConfig.getUser(), databaseConfig.getPassword(),
						databaseConfig.getSchema(), databaseConfig.getConcatOperator(),
						databaseConfig.getTableStartBracket(), databaseConfig.getTableEndBracket(),
						databaseConfig.getColumnStartBracket(), databaseConfig.getColumnEndBracket(),
						databaseConfig.getSchemaNames(), databaseConfig.getTableTypes(), databaseConfig.getTableNames(),
						databaseConfig.getMaxInCount(), databaseConfig.getSingleInOperator(),
						databaseConfig.getQueryTimeout(), databaseConfig.getMaxsize(), databaseConfig.getMaxage(),
						useSchema, useAliases, databaseConfig.getEscapeCharacter(), databaseConfig.getCharset(),
						databaseConfig.isLoadTableSizes(), databaseConfig.isLoadLinks(), databaseConfig.isGroupByIndex(),
						databaseConfig.isGroupBySubselect(), databaseConfig.getOrderByIndex(),
						databaseConfig.getValidationQuery(), databaseConfig.getUseJoins(),
						databaseConfig.isReadOnly(), databaseConfig.getInitialQuery(), properties,
						databaseConfig.getFetchSize());
			}
			// reuse(user) runs for new and cached databases alike; the matching close(user) in the
			// catch releases the database if setup fails.
			current.reuse(user);
			try {
				if (!lazy) {
					current.testConnection();
				}
				if (databaseConfig.getLimitSyntax() != null) {
					current.setLimitSyntax(databaseConfig.getLimitSyntax());
				}
				final int maxTableCount = databaseConfig.getMaxTableCount();
				if (sqlRepository == null) {
					// The repository is built only when none was carried over from a closed cached
					// database.
					sqlRepository = crateRepository(databaseConfig, lazy, current, maxTableCount);
				} else {
					Log.trace("Reusing repository");
					sqlRepository.setDatabase(current);
				}
				current.setSqlRepository(sqlRepository);
				// The database goes into the cache only after its repository is attached.
				synchronized (_databases) {
					_databases.put(databaseKey, current);
					Log.trace("Remembering database '" + current.getName() + "'");
				}
			} catch (Exception e) {
				// Removing the key makes sure a failed setup leaves no cache entry; the exception
				// then reaches the outer handlers.
				synchronized (_databases) {
					_databases.remove(databaseKey);
				}
				current.close(user);
				throw e;
			}
			return current;
		} catch (NamingException e) {
			throw new IOlapError("Unable to locate predefined data-source: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IOlapError(e.getMessage(), e);
		} finally {
			// Matches the push at the start, whether the method returns or throws.
			Log.pop();
		}
	}

	/**
	 * Evicts the entry for this configuration without closing the database, so the next
	 * createDatabase call builds a new one. Like createDatabase, it clears the configuration's
	 * model.
	 */
	public static void clearDatabaseCache(final DatabaseType databaseConfig) throws IOlapException {
		try {
			final String key = generateKey(databaseConfig);
			synchronized (_databases) {
				_databases.remove(key);
			}
		} catch (Exception e) {
			throw new IOlapError(e.getMessage(), e);
		}
	}

	/**
	 * The key is the whole XML of the configuration with its model cleared. Two configurations
	 * that differ only in model share one cache entry, and a change to any other setting gives a
	 * new entry.
	 */
	private static String generateKey(final DatabaseType databaseConfig) throws JiBXException {
		databaseConfig.setModel(null);
		return XMLHelper.marshalToString(databaseConfig);
	}

	/**
	 * Tables are added first because alias, table-expression and link definitions look tables up
	 * in the repository or parse against it.
	 */
	private static SQLRepository crateRepository(final DatabaseType databaseConfig, final boolean lazy,
			final Database database, final int maxTableCount) throws IOlapError {
		final SQLRepository sqlRepository = new SQLRepository(database, databaseConfig.getCatalog(), maxTableCount);
		addTableDefinitions(databaseConfig, sqlRepository);
		addAliases(databaseConfig, lazy, sqlRepository);
		addTableExpressions(databaseConfig, lazy, sqlRepository);
		addLinks(databaseConfig, lazy, sqlRepository);
		return sqlRepository;
	}

	/**
	 * Registers each configured table under its own name and uses the database schema when the
	 * table's schema is null or blank. Columns without a name are skipped. Any failure aborts the
	 * whole repository build with an IOlapError.
	 */
	private static void addTableDefinitions(final DatabaseType databaseConfig, final SQLRepository sqlRepository)
			throws IOlapError {
		Log.push(Log.trace("Adding table-definitions"));
		try {
			for (final TableType tableConfig : databaseConfig.getTables()) {
				try {
					String schema = tableConfig.getSchema();
					if (schema == null || schema.trim().length() == 0) {
						schema = databaseConfig.getSchema();
					}
					final Table table = new Table(sqlRepository.getDatabase(), tableConfig.getName(), schema,
							tableConfig.getName(), "TABLE", false);
					Log.trace("Adding table " + table);
					sqlRepository.addTable(table);
					for (final ColumnType columnConfig : tableConfig.getColumns()) {
						if (columnConfig.getName() != null) {
							try {
								table.addColumn(columnConfig.getName(), columnConfig.getName(),
										SqlType.getColumnType(columnConfig.getType()));
							} catch (Exception e) {
								throw new IOlapError(e.getMessage(), e);
							}
						}
					}
				} catch (Exception e) {
					throw new IOlapError(e.getMessage(), e);
				}
			}
		} finally {
			Log.pop();
		}
	}

	/**
	 * Unlike the other steps, a faulty link is logged and skipped, so one bad link does not stop
	 * the database from being created.
	 */
	private static void addLinks(final DatabaseType databaseConfig, final boolean lazy,
			final SQLRepository sqlRepository) throws IOlapError {
		Log.push(Log.trace("Adding link-definitions"));
		try {
			for (final LinkType linkConfig : databaseConfig.getLinks()) {
				if (!linkConfig.isActive()) {
					continue;
				}
				Log.push(Log.trace("Adding link '" + linkConfig.getName() + "'"));
				try {
					// A null direction means both; any string outside the six listed values raises
					// an error, which the catch below logs.
					int direction = Link.DIRECTION_BOTH;
					if (linkConfig.getDirection() == null) {
						direction = Link.DIRECTION_BOTH;
					} else if (linkConfig.getDirection().equals("left")) {
						direction = Link.DIRECTION_LEFT;
					} else if (linkConfig.getDirection().equals("right")) {
						direction = Link.DIRECTION_RIGHT;
					} else if (linkConfig.getDirection().equals("both")) {
						direction = Link.DIRECTION_BOTH;
					} else if (linkConfig.getDirection().equals("outer left")) {
						direction = Link.DIRECTION_OUTER_LEFT;
					} else if (linkConfig.getDirection().equals("outer right")) {
						direction = Link.DIRECTION_OUTER_RIGHT;
					} else if (linkConfig.getDirection().equals("outer both")) {
						direction = Link.DIRECTION_OUTER_BOTH;
					} else {
						throw new IOlapError("Invalid link-direction '" + linkConfig.getDirection() + "'");
					}
					// One parser serves the where-expression and all link-expressions of this
					// link.
					final SQLParser parser = new SQLParser();
					final SqlExpression whereExpression = parser.parseExpression(linkConfig.getWhereExpression(),
							sqlRepository, lazy);
					final Link link = new Link(linkConfig.getName(), direction, whereExpression,
							linkConfig.isMandatory());
					for (final LinkexpressionType linkExpressionConfig : linkConfig.getExpressions()) {
						Log.push(Log.trace("Adding link-expression"));
						try {
							SqlExpression sourceExpression;
							Log.push(Log.trace("Parsing source-expression '" + linkExpressionConfig.getSourceExpression()
									+ "'"));
							try {
								sourceExpression = parser.parseExpression(
										linkExpressionConfig.getSourceExpression(), sqlRepository, lazy);
								// Source and target must both parse to an expression; a null
								// result makes the link fail and be skipped.
								if (sourceExpression == null) {
									throw new IOlapError("Missing source expression in link '" + linkConfig.getName()
											+ "'");
								}
							} finally {
								Log.pop();
							}
							SqlExpression targetExpression;
							Log.push(Log.trace("Parsing target-expression '"
									+ linkExpressionConfig.getTargetExpression() + "'"));
							try {
								targetExpression = parser.parseExpression(
										linkExpressionConfig.getTargetExpression(), sqlRepository, lazy);
								if (targetExpression == null) {
									throw new IOlapError("Missing target expression in link '" + linkConfig.getName()
											+ "'");
								}
							} finally {
								Log.pop();
							}
							Log.trace("Parsing operator '" + linkExpressionConfig.getOperator() + "'");
							// Without operator text the pair is compared with equality; otherwise
							// the repository maps the text to an operator code.
							int operator = SqlExpression.OPERATOR_EQUAL;
							final String operatorText = linkExpressionConfig.getOperator();
							if (operatorText != null) {
								operator = SQLRepository.getOperator(operatorText);
							}
							final BinaryOperatorExpression linkExpression = new BinaryOperatorExpression(sqlRepository,
									sourceExpression, operator, targetExpression);
							link.addExpression(linkExpression);
						} finally {
							Log.pop();
						}
					}
					// Lazy links are stored for later initialisation. Otherwise the link is added
					// only if init() returns true, so a link that fails init is left out without
					// an error.
					if (lazy) {
						sqlRepository.addLazyLink(link);
					} else if (link.init()) {
						sqlRepository.addLink(link);
					}
					Log.trace("Added link " + link.getName() + " to repository");
				} catch (Exception e) {
					Log.error(e);
				} finally {
					Log.pop();
				}
			}
		} finally {
			Log.pop();
		}
	}

	/**
	 * Adds computed columns to existing tables. Entries that lack a name, table or expression are
	 * skipped, but a table name not found under the database schema aborts the build.
	 */
	private static void addTableExpressions(final DatabaseType databaseConfig, final boolean lazy,
			final SQLRepository sqlRepository) throws IOlapError {
		Log.push(Log.trace("Adding table-expressions"));
		try {
			for (final TableexpressionType expressionConfig : databaseConfig.getTableExpressions()) {
				final String name = expressionConfig.getName();
				if (name == null) {
					continue;
				}
				try {
					// The push sits inside the try, so the finally pops it even when a continue
					// below skips the entry.
					Log.push(Log.trace("Adding table-expression '" + expressionConfig.getName() + "'"));
					if (expressionConfig.getTable() == null) {
						continue;
					}
					final Table table = sqlRepository.getTable(databaseConfig.getSchema(), expressionConfig.getTable());
					if (table == null) {
						throw new IOlapError("Unable to create table-expression for unknown table '"
								+ expressionConfig.getTable() + "'");
					}
					if (expressionConfig.getExpression() == null) {
						continue;
					}
					final SQLParser expressionParser = new SQLParser();
					final SqlExpression expression = expressionParser.parseExpression(expressionConfig.getExpression(),
							sqlRepository, lazy);
					final SqlType type = SqlType.getColumnType(expressionConfig.getType());
					Table[] usedTables = (Table[]) null;
					// usedTables lists the tables the expression depends on. Blank names are
					// ignored, and usedTables stays null when splitString returns null.
					final String[] usedTableNames = StringHelper.splitString(expressionConfig.getUsedTables());
					if (usedTableNames != null) {
						final List<Table> tables = new ArrayList();
						for (String tableName : usedTableNames) {
							if (tableName == null) {
								continue;
							}
							tableName = StringHelper.trim(tableName);
							if (tableName.length() == 0) {
								continue;
							}
							final Table usedTable = sqlRepository.getTable(databaseConfig.getSchema(), tableName);
							tables.add(usedTable);
						}
						usedTables = tables.toArray(new Table[0]);
					}
					table.addColumn(name, expression, type, usedTables);
				} catch (Exception e) {
					throw new IOlapError(e.getMessage(), e);
				} finally {
					Log.pop();
				}
			}
		} finally {
			Log.pop();
		}
	}

	/**
	 * Aliases are registered lazily under the database schema and are initialised here only in
	 * non-lazy mode.
	 */
	private static void addAliases(final DatabaseType databaseConfig, final boolean lazy,
			final SQLRepository sqlRepository) throws IOlapError {
		Log.push(Log.trace("Adding alias-definitions"));
		try {
			for (final AliasType aliasConfig : databaseConfig.getAliases()) {
				sqlRepository.createLazyAlias(aliasConfig.getName(), aliasConfig.getTable(),
						databaseConfig.getSchema(), aliasConfig.getWhere());
			}
			if (!lazy) {
				sqlRepository.initAliases();
			}
		} catch (IOlapSQLException e) {
			throw new IOlapError(e);
		} finally {
			Log.pop();
		}
	}

}
