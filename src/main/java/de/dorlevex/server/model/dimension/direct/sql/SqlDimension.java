/*
 * Loads the members of an OLAP dimension on demand from SQL queries and keeps them in a B-tree
 * file, with two LRU maps in memory in front of it. The constructor reopens the file and checks
 * its stored info entries through readInfos; if that fails in any way, the file is deleted and
 * created again. findLevel, loadChildren, findKey and findByAttribute first try the tree, and only
 * on a miss call loadKeys, which runs a SELECT, creates SqlKey objects with new indices, stores
 * them through cacheKey and commits. reloadKeys discards the file and both caches, so all keys are
 * loaded again.
 */
package de.dorlevex.server.model.dimension.direct.sql;

import de.dorlevex.btree.cursor.BinaryLongObjectInputStream;
import de.dorlevex.btree.cursor.BinaryLongObjectOutputStream;
import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.instancemanager.InstanceManager;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.BasicLoadableDimension;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.ConstExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.expressions.WhereFactory;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.sqlgenerator.SelectGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;

/**
 * SQL-backed dimension
 */
public class SqlDimension extends BasicLoadableDimension {

	/**
	 * Extension for SQL-dimension.
	 */
	public static final String FILEEXTENSION = ".sql";

	// Version to detect incompatible changes in outlines
	private final static String DB_VERSION = "20070110";
	/**
	 * Capacity of each LRU cache; once 500 keys are held, the least recently used entry is
	 * evicted.
	 */
	private final static int BUFFER_SIZE = 500;

	/**
	 * Level that findKey(process, id) queries first; it moves to whichever level last produced a
	 * match.
	 */
	private int nextSearchLevel = 1;

	/**
	 * Each entity class prefixes a separate key space in the same tree, so equal values under
	 * different classes never collide.
	 */
	private EntityClass ENTITY_KEY = new EntityClass(1); // index->key
	private EntityClass ENTITY_ID = new EntityClass(2); // id->index
	private EntityClass ENTITY_INDEX = new EntityClass(3); // attribute,value->index
	private EntityClass ENTITY_LEVEL = new EntityClass(4); // level->id[]
	private EntityClass ENTITY_CHILDREN = new EntityClass(5); // index->index[]
	private EntityClass ENTITY_IDENTIFIER = new EntityClass(6); // Systeminfo
	private EntityClass ENTITY_VERSION = new EntityClass(7); // Systeminfo
	private EntityClass ENTITY_COUNT = new EntityClass(8); // Systeminfo
	private EntityClass ENTITY_LAST_REBUILD = new EntityClass(9); // Systeminfo

	private Database _database;
	private SqlKey _rootKey;
	private List<SqlLevel> _levels = new ArrayList<SqlLevel>();
	private File _dbFile;
	private ControlledBTree _db;
	/**
	 * Caches for decoded keys, by id and by index; both are filled together in cacheKey and
	 * findKey(long) and cleared together in reloadKeys.
	 */
	private Map<String, Key> _idCache = Collections.synchronizedMap(new LRUMap(BUFFER_SIZE));
	private Map<Long, Key> _indexCache = Collections.synchronizedMap(new LRUMap(BUFFER_SIZE));
	/**
	 * Next free key index; 0 belongs to the root, and commit persists the value so indices keep
	 * growing after a reopen.
	 */
	private int _keyCount = 0;
	/**
	 * Only its hashCode is stored; readInfos compares it to detect a changed definition.
	 */
	private String _identifier = null; // Identifies the dynamic-dimension configuration
	private long lastRebuild;
	private boolean _loadChildren = true;

	protected SqlDimension(Model model, String name, String caption, Database database, String identifier, String defaultTextAttribute,
				String bookmarkAttribute, String rootId, String cronPattern, boolean loadChildren, boolean cacheAccessRights)
				throws IOlapException {
		super(model, name, caption, false, identifier, defaultTextAttribute, bookmarkAttribute, cronPattern, cacheAccessRights);
		_database = database;
		_identifier = identifier;
		_loadChildren = loadChildren;
		// The instance number is part of the file name, so each server instance keeps its own
		// file.
		_dbFile = new File(ModelHelper.getDataFolder(model), name + "." + InstanceManager.getSingleton().getInstanceNumber() + FILEEXTENSION);
		// The root always has index 0 and parent index -1; findKey(long) returns it for index 0
		// without a tree lookup.
		_rootKey = new SqlKey(this, 0, rootId, 0, -1, new String[] {}, new Object[][] {});
		_keyCount++;
		try {
			if (_dbFile.exists()) {
				try {
					_db = ControlledBTree.open(_dbFile.getAbsolutePath(), true);
					readInfos();
					Log.debug("Dynamic dimension '" + getName() + "' reopened");
				} catch (final Throwable e) {
					Log.debug("Rebuilding SQL-dimension " + this + " ( " + e.getMessage() + " )");
					if (_db != null) {
						_db.close();
						_db = null;
					}
					if (_dbFile != null && _dbFile.exists()) {
						FileUtils.forceDelete(_dbFile);
					}
				}
			}
			if (_db == null) {
				_db = ControlledBTree.create(_dbFile.getAbsolutePath());
				// commit returns at once unless isSynchronizing() is true; only then does a new
				// file get its version, identifier, count and timestamp entries.
				prepareCommit(null);
				commit(null);
			}
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * loadKeys reads the level at position level - 1 in _levels, so levels are expected to be
	 * added in ascending order starting at 1; depth grows to the last added level plus one.
	 */
	protected void addLevel(final SqlLevel level) throws IOlapException {
		_levels.add(level);
		setDepth(level.getLevel() + 1);
		setLevelName(level.getLevel(), level.getName());
		for (final String attributeName : level.getAttributeNames()) {
			final boolean isUnique = level.isAttributeUnique(attributeName);
			final boolean isVisible = level.isAttributeVisible(attributeName);
			final String attributeDescription = level.getAttributeDescription(attributeName);
			final ExpressionType attributeType = level.getAttributeType(attributeName);
			String attributeDimension = null;
			// For key-typed attributes the type's name is passed as the attribute's dimension;
			// loadKeys later rejects any attribute that has a target dimension.
			if (attributeType.isSubTypeOf(Expression.TYPE_KEY)) {
				attributeDimension = attributeType.toString();
			}
			addAttribute(attributeName, attributeType, attributeDimension, true,
					isUnique ? Dimension.UNIQUE_TRUE : Dimension.UNIQUE_FALSE, isVisible, attributeDescription);
			setAttributeUnique(attributeName, isUnique);
			// Ties the attribute to this level; findByAttribute queries exactly these levels when
			// the index has no entry.
			addAttributeLevel(attributeName, level.getLevel());
		}
	}

	public Key getRootKey() {
		return _rootKey;
	}

	/**
	 * The level list is stored as an int count followed by UTF ids, and each id is resolved again
	 * through findKey, so the keys themselves come from the caches or the tree.
	 */
	public Iterator<Key> findLevel(final IOlapProcess process, final int level) throws IOlapException {
		try {
			Cu c = Cu.alloc().append(ENTITY_LEVEL).append(level);
			final int o = c.length();
			if (_db.next(c, o)) {
				// Keys available
				final List<Key> keys = new ArrayList<Key>();
				// The prefix is rebuilt before reading, since the lookup with next may have
				// changed its contents.
				c = c.clear().append(ENTITY_LEVEL).append(level);
				final BinaryLongObjectInputStream in = new BinaryLongObjectInputStream(_db.getDb(), c);
				final DataInputStream din = new DataInputStream(in);
				final int count = din.readInt();
				for (int n = 0; n < count; n++) {
					final String id = din.readUTF();
					keys.add(findKey(null, id));
				}
				din.close();
				in.close();
				return keys.iterator();
			} else {
				// First access to a level: all its keys are loaded unfiltered and the id list is
				// written so later calls skip SQL.
				final List<Key> keys = loadKeys(level, null, null, null, null);
				final BinaryLongObjectOutputStream levelOut = new BinaryLongObjectOutputStream(_db.getDb(), c);
				final DataOutputStream dout = new DataOutputStream(levelOut);
				dout.writeInt(keys.size());
				for (final Key key : keys) {
					dout.writeUTF(((SqlKey) key).getId());
				}
				dout.close();
				levelOut.close();
				return keys.iterator();
			}
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * With child loading turned off every key reports no children, and nothing is written to the
	 * tree.
	 */
	protected List<Key> loadChildren(final SqlKey key) throws IOlapException {
		if (!_loadChildren) {
			return new ArrayList<Key>();
		}
		try {
			// Children are stored by parent index as an int count followed by long child indices,
			// unlike findLevel, which stores ids.
			Cu c = Cu.alloc().append(ENTITY_CHILDREN).append(key.getIndex());
			int o = c.length();
			if (_db.next(c, o)) {
				final List<Key> keys = new ArrayList<Key>();
				c = c.clear().append(ENTITY_CHILDREN).append(key.getIndex());
				final BinaryLongObjectInputStream in = new BinaryLongObjectInputStream(_db.getDb(), c);
				final DataInputStream din = new DataInputStream(in);
				final int count = din.readInt();
				for (int n = 0; n < count; n++) {
					final long index = din.readLong();
					keys.add(findKey(index));
				}
				din.close();
				in.close();
				return keys;
			} else {
				// Children are the keys of the next level whose parent expression equals this
				// key's id.
				final List<Key> keys = loadKeys(key.getLevel() + 1, key.getId(), null, null, null);
				c.clear().append(ENTITY_CHILDREN).append(key.getIndex());
				final BinaryLongObjectOutputStream childOut = new BinaryLongObjectOutputStream(_db.getDb(), c);
				final DataOutputStream dout = new DataOutputStream(childOut);
				dout.writeInt(keys.size());
				for (final Key child : keys) {
					dout.writeLong(child.getIndex());
				}
				dout.close();
				childOut.close();
				return keys;
			}
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Generates a SQL-Query to load keys.
	 * 
	 * @param level
	 *            0 for root, 1-N else
	 * @param parentFilter
	 *            filters the results by a specific parentId
	 * @param idFilter
	 *            filters the results by a specific Id
	 */
	@SuppressWarnings("unchecked")
	private List<Key> loadKeys(final int level, final String parentFilter, final String idFilter, final String attributeName, final Object attributeValue) throws IOlapException {
		List<Key> outcome;
		Log.push(Log.debug("Loading keys from " + getName() + " (level = " + level + ", idFilter = " + idFilter + ", parentFilter = " + parentFilter + ", attributeName = "
					+ attributeName + "/" + attributeValue + " )"));
		try {
			// Level 0 is never queried; it yields just the root key.
			if (level == 0) {
				final List<Key> result = new ArrayList<Key>();
				result.add(_rootKey);
				return result;
			}
			if (level > _levels.size()) {
				return new ArrayList<Key>();
			}
			Connection connection = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				final SelectGenerator selectGenerator = new SelectGenerator(_database.getSqlRepository(), connection);
				selectGenerator.setDistinct(true);
				final SqlLevel sqlLevel = _levels.get(level - 1);
				// Column numbers are 1-based. With a parent expression the parent is column 1, the
				// id column 2 and attributes start at 3; without one the id is 1 and attributes
				// start at 2.
				int parentIdColumn = -1, idColumn = 1, firstAttributeColumn = 2;
				if (sqlLevel.getParentExpression() != null) {
					selectGenerator.addExpression(sqlLevel.getParentExpression());
					parentIdColumn = 1;
					idColumn++;
					firstAttributeColumn++;
				}
				selectGenerator.addExpression(sqlLevel.getIdExpression());
				final List<String> columnAttributeNames = new ArrayList<String>();
				// An attribute may map to several expressions, giving several columns; e.g. "a"
				// with two expressions and "b" with one gives columnAttributeNames [a, a, b] at
				// columns 3, 4 and 5 when a parent column exists.
				for (final String name : sqlLevel.getAttributeNames()) {
					for (final SqlExpression attributeExpression : sqlLevel.getAttributeExpressions(name)) {
						selectGenerator.addExpression(attributeExpression);
						columnAttributeNames.add(name);
					}
				}
				final WhereFactory whereFactory = new WhereFactory(_database.getSqlRepository());
				SqlExpression whereExpression = sqlLevel.getWhereExpression();
				// The parent filter applies only if the level has a parent expression; otherwise
				// it is ignored.
				if (parentFilter != null && sqlLevel.getParentExpression() != null) {
					final SqlExpression parentFilterExpression = new BinaryOperatorExpression(_database.getSqlRepository(), sqlLevel.getParentExpression(),
								SqlExpression.OPERATOR_EQUAL, new ConstExpression(_database, parentFilter, SqlType.STRING));
					whereExpression = whereFactory.createAnd(whereExpression, parentFilterExpression);
				}
				// Sorting is only requested for unfiltered loads; a lookup by id expects at most
				// one key, so the order does not matter there.
				if (idFilter == null) {
					selectGenerator.addOrderBy(sqlLevel.getSortExpression(), sqlLevel.isSortDescending());
				} else {
					final SqlExpression filterExpression = new BinaryOperatorExpression(_database.getSqlRepository(), sqlLevel.getIdExpression(), SqlExpression.OPERATOR_EQUAL,
								new ConstExpression(_database, idFilter, SqlType.STRING));
					whereExpression = whereFactory.createAnd(whereExpression, filterExpression);
				}
				// Filtering by attribute requires exactly one mapped expression, and the value is
				// compared as a string constant.
				if (attributeName != null) {
					final SqlExpression[] attributeExpressions = sqlLevel.getAttributeExpressions(attributeName);
					if (attributeExpressions.length == 0) {
						throw new IOlapException("Unable to filter attribute '" + attributeName + "' (no mapping)");
					}
					if (attributeExpressions.length > 1) {
						throw new IOlapException("Unable to filter attribute '" + attributeName + "' (ambigous mapping)");
					}
					final SqlExpression filterExpression = new BinaryOperatorExpression(_database.getSqlRepository(), attributeExpressions[0], SqlExpression.OPERATOR_EQUAL,
								new ConstExpression(_database, attributeValue.toString(), SqlType.STRING));
					whereExpression = whereFactory.createAnd(whereExpression, filterExpression);
				}
				selectGenerator.setWhere(whereExpression);
				final String sql = selectGenerator.getSql();
				Log.debug(sql);
				connection = _database.getConnection();
				stmt = connection.prepareStatement(sql);
				rs = stmt.executeQuery();
				final List<Key> result = new ArrayList<Key>();
				final Map<String, Key> loadedIds = new HashMap<String, Key>();
				Cu c = Cu.alloc();
				while (rs.next()) {
					String parentId = null;
					if (parentIdColumn > 0) {
						parentId = rs.getString(parentIdColumn);
					}
					// On level 1 a missing parent column or a null parent value attaches the row
					// to the root.
					if (parentId == null) {
						if (level != 1) {
							// Rows without parent are only accepted on the first level
							continue;
						}
						parentId = _rootKey.getId();
					}
					// Resolving the parent may itself trigger SQL searches through findKey; rows
					// whose parent cannot be found are dropped.
					final Key parent = findKey(null, parentId);
					if (parent == null) {
						continue;
					}
					final long parentIndex = parent.getIndex();
					final String id = rs.getString(idColumn);
					if (id == null) {
						continue;
					}
					// loadedIds merges repeated rows for the same id in one result set, so later
					// rows add further attribute values to the same key instead of creating a new
					// one.
					SqlKey key = (SqlKey) loadedIds.get(id);
					if (key == null) {
						// Check if key exists
						c.clear().append(ENTITY_ID).append(id);
						// An id that is already persisted keeps its old index and is returned as
						// stored; its attributes are not read again from this row.
						if (_db.exists(c)) {
							result.add(findKey(null, id));
							continue;
						} else {
							// The new key takes the next free index, so a counter of 7 means
							// indices 1 to 6 are already in use.
							key = new SqlKey(this, _keyCount, id, level, parentIndex, sqlLevel.getAttributeNames());
							_keyCount++;
							result.add(key);
							loadedIds.put(id, key);
							Log.trace("Added key " + id + " to SQL-dimension " + this);
						}
					}
					for (int n = 0; n < columnAttributeNames.size(); n++) {
						final String columnAttributeName = columnAttributeNames.get(n);
						final String value = rs.getString(firstAttributeColumn + n);
						final Object convertedValue = KeyLoader.convertAttributeValue(value, getAttribute(columnAttributeName).getType());
						// Null or unconvertible values are skipped; a non-null value on an
						// attribute with a target dimension aborts the whole load.
						if (convertedValue != null) {
							final Dimension attributeDimension = getAttribute(columnAttributeName).getTargetDimension();
							if (attributeDimension != null) {
								throw new IOlapException("Links are not allowed for dynamically loaded SQL-dimensions");
							} else {
								key.addAttribute(columnAttributeName, convertedValue);
							}
						}
					}
					// Called for every row of a new key, so the stored encoding is rewritten with
					// the attributes gathered so far.
					cacheKey(key);
				}
				// Commit after the load so that the advanced key count is persisted with the new
				// keys.
				prepareCommit(null);
				commit(null);
				outcome = result;
			} catch (final SQLException e) {
				Log.warn(e.getMessage());
				// A failed level or children load must not be cached as an empty list; a failed
				// lookup by id or attribute still counts as "not found".
				if (idFilter == null && attributeName == null) {
					throw IOlapException.convert(e);
				}
				outcome = new ArrayList<Key>();
			} catch (final Exception e) {
				throw IOlapException.convert(e);
			} finally {
				// The result set, statement and connection are closed in reverse order of opening,
				// each only if it was obtained.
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
				} catch (final Exception e) {
					throw IOlapException.convert(e);
				}
			}
		} finally {
			// Pairs with Log.push above and runs even when level 0 or an out-of-range level
			// returns early.
			Log.pop();
		}
		return outcome;
	}

	/**
	 * Writes the encoded key under its index, then index entries for each unique attribute with a
	 * value, then the id-to-index entry; findByAttribute and findKey(process, id) read these
	 * entries.
	 */
	private void cacheKey(final SqlKey key) throws IOlapException, IOException {
		Cu c = Cu.alloc();
		c.clear().append(ENTITY_KEY).append(key.getIndex());
		final BinaryLongObjectOutputStream keyOut = new BinaryLongObjectOutputStream(_db.getDb(), c);
		final DataOutputStream dout = new DataOutputStream(keyOut);
		key.encode(dout);
		dout.close();
		keyOut.close();
		for (final String attributeName : key.getAttributeNames()) {
			// Only unique attributes get an index entry, matching findByAttribute, which refuses
			// non-unique ones.
			if (getAttribute(attributeName).isUnique()) {
				final Object attributeValue = key.getAttribute(attributeName);
				if (attributeValue != null) {
					c.clear().append(ENTITY_INDEX).append(attributeName).append(attributeValue.toString()).append(key.getIndex());
					_db.insert(c);
				}
			}
		}
		c.clear().append(ENTITY_ID).append(key.getId()).append(key.getIndex());
		_db.insert(c);
		_idCache.put(key.getId(), key);
		_indexCache.put(key.getIndex(), key);
	}

	/**
	 * Lookup order is root id, id cache, the tree's id entry, and finally SQL queries on the
	 * searchable levels; null input gives null.
	 */
	public SqlKey findKey(final IOlapProcess process, final String id) throws IOlapException {
		if (id == null) {
			return null;
		}
		// Lookup root, cache and persistent store
		if (_rootKey.getId().equals(id)) {
			return _rootKey;
		} else if (_idCache.containsKey(id)) {
			return (SqlKey) _idCache.get(id);
		} else {
			try {
				Cu c = Cu.alloc().append(ENTITY_ID).append(id);
				final int o = c.length();
				if (_db.next(c, o)) {
					final long index = c.longAt(o);
					return findKey(index);
				}
			} catch (final IOException e) {
				throw IOlapException.convert(e);
			}
		}
		// Runs the loop _levels.size() + 1 times and tries nextSearchLevel first. With three
		// levels and nextSearchLevel = 2 the order is 2, 1, (2 again, mapped to 0 and skipped), 3.
		for (int n = 0; n <= _levels.size(); n++) {
			final int searchLevel = (n == 0 ? nextSearchLevel : (n == nextSearchLevel ? 0 : n));
			if (searchLevel != 0) {
				final SqlLevel level = _levels.get(searchLevel - 1);
				if (level.isSearchable()) {
					final List<Key> keys = loadKeys(searchLevel, null, id, null, null);
					if (keys.size() > 0) {
						// Remembering the level that matched makes repeated lookups of ids from
						// the same level hit on the first query.
						nextSearchLevel = searchLevel;
						return (SqlKey) keys.get(0);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Index 0 gives the root; any other index is looked up in the index cache, then decoded from
	 * the stored key entry and added to both caches.
	 */
	public SqlKey findKey(final long index) throws IOlapException {
		final Cu c = Cu.alloc();
		try {
			if (index == 0) {
				return _rootKey;
			} else {
				SqlKey key = (SqlKey) _indexCache.get(new Long(index));
				if (key != null) {
					return key;
				}
				c.append(ENTITY_KEY).append(index);
				BinaryLongObjectInputStream in = new BinaryLongObjectInputStream(_db.getDb(), c);
				key = SqlKey.decode(this, new DataInputStream(in), index);
				if (key != null) {
					_idCache.put(key.getId(), key);
					_indexCache.put(new Long(index), key);
				}
				in.close();
				return key;
			}
		} catch (final EOFException e) {
			throw new IOlapException("Unable to locate persistent key " + index + " by ID");
		} catch (final Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	public Iterator<Key> findKeysByPattern(final String pattern, final String attribute) throws IOlapException {
		// Only exact ids are supported: without '*' or '?' the iterator holds the single findKey
		// result, which may be null.
		if (pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1) {
			final List<Key> result = new ArrayList<Key>();
			result.add(findKey(null, pattern));
			return result.iterator();
		}
		throw new IOlapException("Pattern-search not supported for SQLDimensions");
	}

	public Key findByAttribute(final String attributeName, final Object value) throws IOlapException {
		try {
			if (attributeName != null && value != null) {
				// Only unique attributes have index entries, so a non-unique search is rejected
				// before any lookup.
				if (!getAttribute(attributeName).isUnique()) {
					throw new IOlapException("Unable to search with non-unique attribute '" + attributeName + "'");
				}
				final Cu c = Cu.alloc().append(ENTITY_INDEX).append(attributeName).append(value.toString());
				final int o = c.length();
				if (_db.next(c, o)) {
					final long index = c.longAt(o);
					return findKey(index);
				} else {
					// When the index has no entry, each level the attribute belongs to is queried
					// in turn, and the first key found is returned.
					for (final int level : getAttribute(attributeName).getLevels()) {
						final List<Key> keys = loadKeys(level, null, null, attributeName, value);
						if (keys.size() > 0) {
							return keys.get(0);
						}
					}
				}
			}
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		}
		return null;
	}

	public Iterator<Key> findKeyRange(final String minId, final String maxId) throws IOlapException {
		throw new IOlapException("Range-search is not supported for dynamically loaded SQLDimensions");
	}

	/**
	 * Returns the total key counter, root included, for any attribute name.
	 */
	public int countRegisterdKeys(final String attributeName) {
		return _keyCount;
	}

	@Override
	public void reloadKeys(final IOlapProcess process) throws IOlapException {
		try {
			Log.debug("Clearing cache of sql-dimension '" + this + "'");
			setSynchronizing(true);
			if (_db != null) {
				_db.close();
			}
			if (_dbFile != null && _dbFile.exists()) {
				FileUtils.forceDelete(_dbFile);
			}
			_db = ControlledBTree.create(_dbFile.getAbsolutePath());
			_idCache.clear();
			_indexCache.clear();
			_keyCount = 0;
			final String rootId = _rootKey.getId();
			// The root is created again with the same id at index 0, and the counter restarts at
			// 1.
			_rootKey = new SqlKey(this, 0, rootId, 0, -1, new String[] {}, new Object[][] {});
			_keyCount++;
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Closes the tree only if it is still open; I/O errors are logged, not thrown.
	 */
	public void close() {
		try {
			if (!_db.isClosed()) {
				_db.close();
			}
		} catch (final IOException e) {
			Log.error(e);
		}
	}

	@Override
	public void delete() {
		try {
			if (!_db.isClosed()) {
				_db.close();
			}
			if (_dbFile != null && _dbFile.exists()) {
				FileUtils.forceDelete(_dbFile);
			}
		} catch (final IOException e) {
			Log.error(e);
		}
	}

	@Override
	public boolean canOmit(final String attributeName, final double omitPercentage, final int omitLimit, final int count) {
		return false;
	}

	/**
	 * Every stored info entry is checked in turn: version equal to DB_VERSION, identifier hash
	 * equal to the current one (a null identifier fails), then key count and rebuild time. Any
	 * missing or different entry throws, and the constructor reacts by rebuilding the file.
	 */
	private void readInfos() throws IOException, IOlapException {
		Cu c = Cu.alloc();
		c.clear().append(ENTITY_VERSION);
		int o = c.length();
		if (_db.next(c, o)) {
			final String oldVersion = c.stringAt(o);
			if (oldVersion != null && oldVersion.equals(DB_VERSION)) {
				c.clear().append(ENTITY_IDENTIFIER);
				o = c.length();
				if (_db.next(c, o)) {
					// The identifier is stored as an int hash inside a long and narrowed back
					// before comparing.
					final int oldIdentifier = (int) c.longAt(o);
					if (_identifier == null || oldIdentifier != _identifier.hashCode()) {
						throw new IOlapException("Dimension-definition of SQL-dimension " + this + " has changed");
					}
					c.clear().append(ENTITY_COUNT);
					o = c.length();
					if (_db.next(c, o)) {
						// Restores the counter so that new keys get indices after the persisted
						// ones.
						_keyCount = (int) c.longAt(o);
						c.clear().append(ENTITY_LAST_REBUILD);
						o = c.length();
						if (_db.next(c, o)) {
							lastRebuild = c.longAt(o);
						} else {
							throw new IOlapException("Missing rebuild-timestamp for SQL-dimension " + this);
						}
					} else {
						throw new IOlapException("Missing key-count for SQL-dimension " + this);
					}
				} else {
					throw new IOlapException("Missing identifier for SQL-dimension " + this);
				}
			} else {
				throw new IOlapException("Database-version of SQL-dimension " + this + " has changed");
			}
		} else {
			throw new IOlapException("Missing version-info for SQL-dimension " + this);
		}
	}

	@Override
	public void commit(final IOlapProcess process) throws IOlapException {
		if (!isSynchronizing()) {
			return;
		}
		try {
			Cu c = Cu.alloc();
			c.clear().append(ENTITY_VERSION).append(DB_VERSION);
			_db.insert(c);
			c.clear().append(ENTITY_IDENTIFIER).append(_identifier.hashCode());
			_db.insert(c);
			c.clear().append(ENTITY_COUNT);
			// All earlier count entries are deleted before the new one is inserted, so readInfos
			// reads the current count.
			while (_db.next(c)) {
				_db.delete(c);
			}
			c.clear().append(ENTITY_COUNT).append(_keyCount);
			_db.insert(c);
			lastRebuild = System.currentTimeMillis();
			c.clear().append(ENTITY_LAST_REBUILD).append(lastRebuild);
			_db.insert(c);
			_db.commit();
		} catch (final IOException e) {
			throw IOlapException.convert(e);
		} finally {
			super.commit(process);
		}
	}

	public long getLastRebuild() throws IOlapException {
		return lastRebuild;
	}

	public long getChecksum() {
		return 0;
	}
}
