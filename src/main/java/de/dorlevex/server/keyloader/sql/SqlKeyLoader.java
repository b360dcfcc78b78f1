/*
 * Loads dimension keys from a SQL database into a persistent dimension. One SELECT is built whose
 * columns are, in order, an optional parent id, the key id and one column per configured
 * attribute. Each row is turned into a parent lookup, a find-or-create of the key, and attributes
 * or links to keys of other dimensions. In recursive mode the same query is run again after every
 * pass that inserted a key, so rows whose parent was created later get another chance. check()
 * runs a separate expression and reports whether its value changed since the previous call,
 * keeping that value in _checkValue between calls.
 */
package de.dorlevex.server.keyloader.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.datasource.sql.SQLExceptionHelper;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.sql.sqlgenerator.SelectGenerator;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SqlKeyLoader extends KeyLoader {

	/**
	 * Progress is logged each time the loaded or extended counter reaches a multiple of this
	 * value.
	 */
	private static final int LOG_STEP = 1000;
	/**
	 * Slots of the per-row Object array: slot 0 holds the parent id, slot 1 the key id, and
	 * attribute values start at slot 2 in the order they were added.
	 */
	private static final int INDEX_PARENT = 0;
	private static final int INDEX_ID = 1;
	private static final int ATTRIBUTE_START = 2;

	private SqlExpression _idExpression;
	private Format _idFormat;
	private String _nullId;
	private String _parentNullId;
	private String _parentKeyId;
	private SqlExpression _parentIdExpression;
	private Format _parentIdFormat;
	private String _parentAttributeName;
	private boolean _orderById;
	private SqlExpression _orderExpression;
	private boolean _orderDescending;
	private SqlExpression _where;
	private Database _database;
	private SqlExpression _checkExpression;
	/**
	 * Value returned by the last check; it stays null until check() has run once, so the first
	 * check always reports a change.
	 */
	private String _checkValue;
	/**
	 * Compared against MODE_INSERT and MODE_EXTEND inherited from KeyLoader; any other value both
	 * creates new keys and extends existing ones without the insert-mode duplicate error.
	 */
	private int _mode;
	private int level;
	private String _levelName;
	private boolean _isRecursive;
	private boolean _isDistinct;

	/**
	 * Settings for one extra SELECT column; list position decides both the column position and the
	 * row slot (ATTRIBUTE_START + position).
	 */
	private static class AttributeProperties {
		private String name;
		private SqlExpression expression;
		private boolean trim;
		private Format format;
		private String nullValue;
		private String targetAttribute;
		private String relinkAttribute;
		private boolean ignoreMissingTarget;
	}

	private boolean _trimParentId = false;
	private boolean _trimId = false;
	private boolean _ignoreHierarchyViolation = false;
	private String _prefix;
	private String _parentPrefix;
	private List<AttributeProperties> attributes = new ArrayList<AttributeProperties>();
	private boolean isVisible;
	private int fetchSize;

	protected SqlKeyLoader(Model model,
						   PersistentDimension dimension,
						   Database database,
						   SqlExpression idExpression,
						   Format idFormat,
						   String nullId,
						   String parentKeyId,
						   SqlExpression parentIdExpression,
						   String parentNullId,
						   Format parentIdFormat,
						   String parentAttributeName,
						   boolean orderById,
						   SqlExpression orderExpression,
						   boolean orderDescending,
						   SqlExpression where,
						   SqlExpression checkExpression,
						   boolean trimId,
						   boolean trimParentId,
						   int mode,
						   int level,
						   String levelName,
						   boolean isRecursive,
						   boolean isDistinct,
						   boolean ignoreHierarchyViolation,
						   String prefix,
						   String parentPrefix,
						   boolean isVisible,
						   int fetchSize) {
		super(model, dimension);
		this._database = database;
		this._idExpression = idExpression;
		this._idFormat = idFormat;
		this._prefix = prefix;
		this._trimId = trimId;
		this._nullId = nullId;
		this.isVisible = isVisible;

		this._parentKeyId = parentKeyId;
		this._parentIdExpression = parentIdExpression;
		this._parentPrefix = parentPrefix;
		this._parentIdFormat = parentIdFormat;
		this._parentAttributeName = parentAttributeName;
		this._trimParentId = trimParentId;
		this._parentNullId = parentNullId;
		this._orderById = orderById;
		this._orderExpression = orderExpression;
		this._orderDescending = orderDescending;
		this._where = where;
		this._checkExpression = checkExpression;
		this._mode = mode;
		this.level = level;
		this._levelName = levelName;
		this._isRecursive = isRecursive;
		this._isDistinct = isDistinct;
		this._ignoreHierarchyViolation = ignoreHierarchyViolation;
		this.fetchSize = fetchSize;
	}

	/**
	 * Appends an attribute column; the order of calls fixes the column order, and
	 * createSelectGenerator reads the list on every load, so attributes must be added before
	 * load() runs.
	 */
	protected void addAttribute(String name,
								SqlExpression expression,
								boolean trim,
								Format format,
								String nullId,
								String targetAttribute,
								String relinkAttribute,
								boolean ignoreMissingTarget,
								boolean distinct) {
		AttributeProperties props = new AttributeProperties();
		props.name = name;
		props.expression = expression;
		props.format = format;
		props.trim = trim;
		props.nullValue = nullId;
		props.targetAttribute = targetAttribute;
		props.relinkAttribute = relinkAttribute;
		props.ignoreMissingTarget = ignoreMissingTarget;
		this.attributes.add(props);
	}

	/**
	 * With no check expression the loader always reports a change; otherwise a connection is
	 * borrowed only for the check and closed in finally, with close errors turned into
	 * IOlapException.
	 */
	@Override
	public boolean check() throws IOlapException {
		if (_checkExpression == null) {
			return true;
		}
		Connection connection = null;
		try {
			connection = _database.getConnection();
			return check(connection);
		} catch (IOlapSQLException e) {
			throw IOlapException.convert(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw SQLExceptionHelper.createIOlapException(e, _database);
			}
		}
	}

	/**
	 * Runs the check expression as a single-column SELECT and compares its first row with the
	 * remembered value; an empty result or a NULL value is an error rather than "unchanged".
	 */
	private boolean check(Connection connection) throws IOlapException {
		if (_checkExpression == null) {
			return true;
		}
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			Log.push(Log.debug("Checking SQL-Keyloader"));
			SelectGenerator generator = new SelectGenerator(_database.getSqlRepository(), connection);
			generator.addExpression(this._checkExpression);
			sql = generator.getSql();
			Log.debug(sql);
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				throw new IOlapException("Check-expression didn't return any result");
			}
			String checkValue = rs.getString(1);
			if (checkValue == null) {
				throw new IOlapException("Check-expression was NULL");
			}
			// String equality against the stored value; for example a stored "17" followed by a
			// new "18" returns true and stores "18", while a second "18" returns false.
			boolean result = !checkValue.equals(_checkValue);
			_checkValue = checkValue;
			return result;
		} catch (SQLException e) {
			throw SQLExceptionHelper.createIOlapException(e, _database);
		} catch (Exception e) {
			throw IOlapException.convert(e);
		} finally {
			Log.pop();
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				throw SQLExceptionHelper.createIOlapException(e, _database);
			}
		}
	}

	/**
	 * Column order here must match the resultPos increments in load(): parent id (if any), id,
	 * then attributes. Ordering by parent id ascending keeps rows of one parent adjacent, which
	 * lets load() reuse its cached parent; an explicit order expression is added after it.
	 */
	private SelectGenerator createSelectGenerator(Model model,
												  Connection connection) throws SQLException, IOlapSQLException {
		SelectGenerator generator = new SelectGenerator(_database.getSqlRepository(), connection);
		if (_parentIdExpression != null) {
			generator.addExpression(_parentIdExpression);
			if (_orderById) {
				generator.addOrderBy(_parentIdExpression, false);
			}
		}
		generator.addExpression(_idExpression);
		for (AttributeProperties props : this.attributes) {
			generator.addExpression(props.expression);
		}
		if (_orderExpression != null) {
			generator.addOrderBy(_orderExpression, _orderDescending);
		}
		generator.setDistinct(_isDistinct);
		generator.setWhere(_where);
		return generator;
	}

	public SqlExpression getIdExpression() {
		return _idExpression;
	}

	public SqlExpression getWhereExpression() {
		return _where;
	}

	public boolean isIdTrimmed() {
		return _trimId;
	}

	/**
	 * Runs the query one or more times inside one connection and logs found, loaded and extended
	 * counts at the end; found counts rows of the first pass only.
	 */
	@Override
	public void load(IOlapProcess process) throws IOlapException {
		process.checkInterrupt();
		Log.push(Log.debug(new StringBuilder("Loading keys from ").append(this).toString()));
		try {
			long loadedCount = 0;
			long extendedCount = 0;
			long foundCount = 0;
			long startTime = System.currentTimeMillis();
			boolean parentWarningDisplayed = false;
			Connection connection = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sql = null;
			long sqlStart = System.currentTimeMillis();
			try {
				connection = _database.getConnection();
				SelectGenerator generator = createSelectGenerator(getModel(), connection);
				sql = generator.getSql();
				sqlStart = System.currentTimeMillis();
				Log.push(Log.debug(sql));
				try {
					boolean firstQuery = true;
					// Each pass re-executes the same SQL; the loop ends after a pass that inserted
					// nothing, or after the first pass when the loader is not recursive.
					while (true) {
						boolean anythingInserted = false;
						long statementStart = System.currentTimeMillis();
						Log.debug(new StringBuilder("Preparing statement ( ").append(sql).append(" )").toString());
						stmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
						_database.setQueryTimeout(stmt, process.getTimeoutTimestamp(), this.fetchSize);
						long statementDuration = System.currentTimeMillis() - statementStart;
						Log.debug(new StringBuilder("Statement prepared ( ").append(statementDuration / 1000d).append(" s )").toString());
						rs = process.executeQuery(stmt);
						long queryDuration = System.currentTimeMillis() - sqlStart;
						Log.debug(new StringBuilder("Query executed ( ").append(queryDuration / 1000d).append(" s )").toString());
						EventLog.log(EventLog.EVENT_READ_SQL,
								process.getSession(),
								getModel().getName(),
								null,
								sql,
								queryDuration);
						// Column JDBC types are read once per pass from the result metadata.
						int[] types = new int[rs.getMetaData().getColumnCount()];
						for (int n = 0; n < types.length; n++) {
							types[n] = rs.getMetaData().getColumnType(n + 1);
						}
						// Per-pass state: key and lastID cache the key of the current id so
						// consecutive rows with the same id add more attributes without a new
						// lookup; existingAttributes holds the name:value pairs already applied to
						// that id. Both only help when rows of one id are adjacent.
						Key key = null;
						String lastID = null;
						Set<String> existingAttributes = new HashSet<String>();
						Key lastParent = null;
						String lastParentId = null;
						int dropped = 0;
						long readStartTime = System.currentTimeMillis();
						while (rs.next()) {
							boolean trace = Log.isTrace();
							process.checkInterrupt();
							Object[] row = new Object[ATTRIBUTE_START + this.attributes.size()];
							if (firstQuery) {
								foundCount++;
							}
							int resultPos = 1;
							// A NULL parent column falls back first to _parentNullId, then to
							// _parentKeyId; if both are null the parent stays null and the row is
							// dropped below.
							if (this._parentIdExpression != null) {
								row[INDEX_PARENT] = loadId(rs, types, resultPos++, this._trimParentId, this._parentIdFormat,
									this._parentPrefix);
								if (row[INDEX_PARENT] == null) {
									if (this._parentNullId != null) {
										row[INDEX_PARENT] = this._parentNullId;
									} else if (this._parentKeyId != null) {
										row[INDEX_PARENT] = this._parentKeyId;
									}
								}
							} else {
								// Without a parent expression every key goes under the fixed
								// parent id or, failing that, under the root key.
								if (this._parentKeyId != null) {
									row[INDEX_PARENT] = this._parentKeyId;
								} else {
									if ((this._mode != MODE_EXTEND) && !parentWarningDisplayed) {
										parentWarningDisplayed = true;
										Log.debug("HINT: SQL-Keyloaders without parent-expression should be placed under the root-key");
									}
									row[INDEX_PARENT] = getDimension().getRootKey().getId();
								}
							}
							String parentId = toString(row[INDEX_PARENT]);
							row[INDEX_ID] = loadId(rs, types, resultPos++, this._trimId, this._idFormat, this._prefix);
							// A NULL id is replaced by _nullId; with no replacement the row is
							// skipped without counting it as dropped.
							if (row[INDEX_ID] == null) {
								row[INDEX_ID] = this._nullId;
								if (row[INDEX_ID] == null) {
									continue;
								}
							}
							String id = toString(row[INDEX_ID]);
							// A new id starts a new key and clears the attribute de-duplication
							// set.
							if ((lastID == null) || (!id.equals(lastID))) {
								key = null;
								lastID = id;
								existingAttributes.clear();
							}
							int n = ATTRIBUTE_START;
							for (AttributeProperties props : this.attributes) {
								row[n++] = loadId(rs, types, resultPos++, props.trim, props.format, null);
							}
							// Pure insert mode skips the lookup, so key stays null and a new key
							// is always created; recursive insert mode must look up because later
							// passes see keys created in earlier passes.
							if ((key == null)
									&& ((this._mode != MODE_INSERT) || isRecursive())) {
								key = getDimension().findKey(process, id);
							}
							Key parent = null;
							// A parent id equal to the previous row's reuses the cached parent, so
							// the self-parent test only runs on a fresh lookup.
							if (parentId != null) {
								if (parentId.equals(lastParentId)) {
									parent = lastParent;
								} else {
									parent = findParent(this._parentAttributeName, parentId);
									// A row whose id names its own parent is dropped when
									// violations are ignored, otherwise it aborts the load.
									if ((parent != null)
											&& (parent.getId().equals(id))) {
										if (this._ignoreHierarchyViolation) {
											dropped++;
											continue;
										} else {
											throw new IOlapError(new StringBuilder("Hierarchy-violation for ").append(id).append(
												" (the key must not be its own child)").toString());
										}
									}
								}
							}
							// An unresolved or null parent drops the row and resets the cache; in
							// recursive mode such a row can still load on a later pass once its
							// parent exists.
							if (parent == null) {
								if (trace) {
									Log.trace(new StringBuilder("Dropping ").append(getDimension()).append(":").append(id).append(
										" (parent '").append(parentId).append("' not found)").toString());
								}
								dropped++;
								lastParent = null;
								lastParentId = null;
								continue;
							} else if (parent != lastParent) {
								lastParent = parent;
								lastParentId = parentId;
							}
							// In the first pass of insert mode an existing key is an error; in
							// recursive insert mode later passes reach here for keys already
							// handled.
							if (key != null) {
								// Mode 0 only creates keys; finding one in the first pass is an error.
								if ((this._mode == MODE_INSERT) && firstQuery) {
									throw new IOlapException(new StringBuilder("Key '").append(id).append(
										"' already exists (use extend-mode to extend existing keys)").toString());
								}
								// Outside extend mode, and unless violations are ignored, an
								// existing key must already sit under the same parent; a key
								// without a parent is the root key, so reusing its id is reported
								// separately.
								if ((this._mode != MODE_EXTEND)
										&& (!this._ignoreHierarchyViolation)
										&& ((key.getParent() == null) || (!parent.equals(key.getParent())))
										) {
									if (key.getParent() == null) {
										throw new IOlapError(new StringBuilder("Hierarchy-violation for ").append(key).append(
											" (ID is equal to the ID of the root-key)").toString());
									} else {
										throw new IOlapError(new StringBuilder("Hierarchy-violation for ").append(key).append(
											" (has parent ").append(key.getParent()).append(", new parent is ").append(parent).append(")").toString());
									}
								}
								// Later recursive passes leave existing keys untouched; their
								// attributes were applied in the first pass.
								if (!firstQuery) {
									continue;
								}
								if (trace) {
									Log.push(Log.trace(new StringBuilder("Extending ").append(key).toString()));
								}
								// Only rows that actually added an attribute or link count as
								// extensions.
								if (addAttributesFromRow(key, row, existingAttributes, trace, process)) {
									if ((extendedCount = extendedCount + 1) % LOG_STEP == 0) {
										Log.debug(
												new StringBuilder().append(extendedCount).append(" key-extensions in dimension ").append(
														getDimension()).toString());
									}
								}
								if (trace) {
									Log.pop();
								}
								continue;
							}
							// Extend mode never creates keys, so rows for unknown ids are silently
							// ignored there.
							if (this._mode != MODE_EXTEND) {
								key = getDimension().addKey(parent, id, this._levelName, this.isVisible, null);
								if (trace) {
									Log.push(Log.trace(new StringBuilder("Loading ").append(key).toString()));
								}
								addAttributesFromRow(key, row, existingAttributes, trace, process);
								if (trace) {
									Log.pop();
								}
								if ((++loadedCount) % LOG_STEP == 0) {
									long duration = System.currentTimeMillis() - readStartTime;
									double rate = ((double) loadedCount) / (duration / 1000d);
									Log.debug(new StringBuilder().append(loadedCount).append(" keys loaded into dimension ").append(
											getDimension()).append(" ( ").append(rate).append(" keys / s )").toString());
								}
								// Drives the recursion: another pass runs only if this pass
								// created at least one key.
								anythingInserted = true;
							}
						}
						// The logged count is the remainder past the last full step; for 2500
						// loaded keys it logs 500, the other 2000 having been logged in steps
						// inside the loop.
						long duration = System.currentTimeMillis() - readStartTime;
						double rate = ((double) loadedCount) / (duration / 1000d);
						Log.debug(new StringBuilder().append(loadedCount % LOG_STEP).append(" keys loaded into dimension ").append(
								getDimension()).append(" ( ").append(rate).append(" keys / s )").toString());
						if (dropped > 0) {
							Log.debug(new StringBuilder().append("The loader dropped ").append(dropped).append(" keys without parents").toString());
						}
						// Result set and statement are closed before the next pass prepares a new
						// statement; setting them to null keeps the outer finally from closing
						// them twice.
						rs.close();
						rs = null;
						stmt.close();
						stmt = null;
						if (!anythingInserted) {
							break;
						}
						if (!isRecursive()) {
							break;
						} else {
							firstQuery = false;
						}
					}
				} finally {
					Log.pop();
				}
			} catch (SQLException e) {
				// A SQL failure is recorded in the event log with the statement, the time since
				// the query started and the exception before being rethrown as IOlapException.
				long duration = System.currentTimeMillis() - sqlStart;
				EventLog.log(EventLog.EVENT_READ_SQL,
						process.getSession(),
						getModel().getName(),
						null,
						sql,
						duration,
						e);
				throw SQLExceptionHelper.createIOlapException(e, _database);
			} catch (Exception e) {
				// Any other failure, including the hierarchy and duplicate errors above, is
				// wrapped with the dimension name and the original message.
				throw IOlapException.convert(e, new StringBuilder("Error while loading dimension ").append(getDimension()).append(": ")
					.append(e.getMessage()).toString());
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException e) {
					throw IOlapException.convert(e);
				}
			}
			double duration = (System.currentTimeMillis() - startTime) / 1000d;
			Log.debug(new StringBuilder("Keys loaded from ").append(this)
				.append(" (").append(getDimension().getName()).append(": ")
				.append(foundCount).append(" found / ").append(loadedCount).append(" loaded / ")
				.append(extendedCount).append(" extended / ").append(duration).append("s )").toString());
		} finally {
			Log.pop();
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("SQL-KeyLoader ( ").append(this._idExpression).append(" )").toString();
	}

	/**
	 * Reads one column and normalizes it: byte arrays and Blobs become strings using the database
	 * default charset, falling back to the platform charset if no charset is set or decoding
	 * throws. Then the optional format is applied, strings are trimmed if asked, and the prefix is
	 * prepended; for example " 42 " with trim and prefix "P" becomes "P42". A NULL column returns
	 * null before any of these steps.
	 */
	private Object loadId(ResultSet resultSet,
						   int[] types,
						   int index,
						   boolean trim,
						   Format format,
						   String prefix) throws SQLException, IOlapSQLException {
		Object value = resultSet.getObject(index);
		if (value == null) {
			return null;
		}
		String charset = this._database.getDefaultCharset();
		if (value instanceof byte[]) {
			try {
				if (charset != null) {
					value = new String((byte[]) value, charset);
				} else {
					value = new String((byte[]) value);
				}
			} catch (Throwable t) {
				value = new String((byte[]) value);
			}
		} else if (value instanceof Blob) {
			Blob blob = (Blob) value;
			// The Blob length is cast to int, so the whole Blob is read into one array.
			byte[] bytes = blob.getBytes(1, (int) blob.length());
			try {
				if (charset != null) {
					value = new String(bytes, charset);
				} else {
					value = new String(bytes);
				}
			} catch (Throwable t) {
				value = new String(bytes);
			}
		}
		if (format != null) {
			value = format.format(value);
		}
		if (trim
				&& (value instanceof String)) {
			value = value.toString().trim();
		}
		if (prefix != null) {
			value = new StringBuilder(prefix).append(value.toString()).toString();
		}
		return value;
	}

	/**
	 * Applies the attribute slots of a row to a key and returns true if at least one attribute or
	 * link was added. NULL values take the attribute's null replacement and are skipped if there
	 * is none.
	 */
	private boolean addAttributesFromRow(Key key,
										 Object[] row,
										 Set<String> existingAttributes,
										 boolean trace,
										 IOlapProcess process) throws IOlapException {
		boolean attributeAdded = false;
		int n = ATTRIBUTE_START;
		for (AttributeProperties props : this.attributes) {
			Object attributeValue = row[n++];
			if (attributeValue == null) {
				attributeValue = props.nullValue;
			}
			if (attributeValue == null) {
				continue;
			}
			String attributeName = props.name;
			// De-duplication key built from the raw value before type conversion, e.g.
			// "color:red"; a second row with the same pair for the same id is skipped.
			String attributeKey = new StringBuilder(String.valueOf(attributeName)).append(":").append(attributeValue).toString();
			if (existingAttributes.contains(attributeKey)) {
				continue;
			}
			existingAttributes.add(attributeKey);
			// convertAttributeValue turns the value into the attribute's declared type before it
			// is stored or used for a lookup.
			attributeValue = convertAttributeValue(attributeValue, getDimension().getAttribute(attributeName).getType());
			Dimension attributeDimension = getDimension().getAttribute(attributeName).getTargetDimension();
			// Attributes without a target dimension are stored as plain values; the others become
			// links to a key of the target dimension.
			if (attributeDimension == null) {
				key.addAttribute(attributeName, attributeValue);
				if (trace) {
					Log.trace(new StringBuilder("Attribute ").append(attributeName).append(" = ").append(attributeValue).toString());
				}
			} else {
				Key target;
				// The target key is searched by the given attribute if one is configured,
				// otherwise by treating the value as the target key id.
				if (props.targetAttribute != null) {
					target = attributeDimension.findByAttribute(props.targetAttribute, attributeValue);
				} else {
					target = attributeDimension.findKey(process, attributeValue.toString());
				}
				// A missing target is skipped when ignoreMissingTarget is set, otherwise it aborts
				// the load with the dimension name and searched value.
				if (target == null) {
					if (props.ignoreMissingTarget) {
						continue;
					}
					String attributeMsg = "";
					if (props.targetAttribute != null) {
						attributeMsg = new StringBuilder(" [searched by attribute ").append(props.targetAttribute).append("]").toString();
					}
					throw new IOlapError(
						new StringBuilder("Unable to add attribute ").
								append(attributeName).
								append(" ( unknown target-key ").
								append(attributeDimension.getName()).
								append(attributeMsg).
								append(":'").
								append(attributeValue).
								append("' )").toString());
				}
				// The link is added together with the relink attribute and the running process.
				key.addLink(attributeName, target, props.relinkAttribute, process);
				if (trace) {
					Log.trace(new StringBuilder("Attribute ").append(attributeName).append(" = ").append(target).toString());
				}
			}
			attributeAdded = true;
		}
		return attributeAdded;
	}

	@Override
	public boolean isRecursive() {
		return this._isRecursive;
	}

	/**
	 * Null-safe string form, so a missing parent id stays null instead of throwing.
	 */
	private String toString(Object value) {
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	/**
	 * Collects every table column referenced by this loader's expressions, including the check and
	 * attribute expressions; unset expressions are skipped by addUsedColumns.
	 */
	public void getUsedColumns(Set<Table.Column> result) {
		addUsedColumns(_idExpression, result);
		addUsedColumns(_parentIdExpression, result);
		addUsedColumns(_where, result);
		addUsedColumns(_orderExpression, result);
		addUsedColumns(_checkExpression, result);
		for(AttributeProperties ap : attributes) {
			addUsedColumns(ap.expression, result);
		}
	}

	private void addUsedColumns(SqlExpression expression, Set<Table.Column> result) {
		if(expression!=null) {
			expression.addColumns(result);
		}
	}

	public String getNullId() {
		return this._nullId;
	}

	public Database getDatabase() {
		return this._database;
	}

	public int getLevel() {
		return this.level;
	}

	public String getLevelName() {
		return this._levelName;
	}

}
