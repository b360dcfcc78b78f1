package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.datasource.sql.SQLExceptionHelper;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.mapping.MappingCollection;
import de.dorlevex.server.model.cube.mapping.MappingKey;
import de.dorlevex.server.model.cube.mapping.NamedMappingCollections;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.ValueConverter;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.SqlExpression;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the values a matrix asked a SqlCube for straight from the database, with one SELECT per
 * (split) mapping collection; the counterpart of SqlAggregatorFactory for cubes without a store.
 */
class SqlLoadImpl {

	/**
	 * A debug line every 10,000 rows.
	 */
	private static final int MOD = 10000;

	/**
	 * Combines the rows that fall on one coordinate (several source values of one key, or the
	 * descendants of a rolled-up key) with the fact's aggregation.
	 */
	private static class Accumulator {
		private int aggregation;
		private Object value;
		private double sum;
		private int count;

		private Accumulator(int aggregation) {
			this.aggregation = aggregation;
		}

		private void add(Object newValue) {
			if (value == null || !(value instanceof Number) || !(newValue instanceof Number)) {
				value = newValue;
				if (newValue instanceof Number) {
					sum = ((Number) newValue).doubleValue();
					count = 1;
				}
				return;
			}
			double d = ((Number) newValue).doubleValue();
			double old = ((Number) value).doubleValue();
			switch (aggregation) {
			case -1:
				value = newValue;
				break;
			case 2:
				value = Math.min(old, d);
				break;
			case 3:
				value = Math.max(old, d);
				break;
			case 4:
				sum += d;
				count++;
				value = sum / count;
				break;
			default:
				// 1 SUM, 5 COUNT, 6 COUNT DISTINCT and an unknown aggregation add up
				value = old + d;
				break;
			}
		}
	}

	private SqlCube cube;

	protected SqlLoadImpl(SqlCube cube) {
		super();
		this.cube = cube;
	}

	/**
	 * Loads the collections the matches of this matrix registered and clears them, so the next
	 * load of the matrix starts empty. Rows of a collection that maps line numbers get the line
	 * keys 1, 2, ... after skipping startLine rows, and at most lineCount lines are read. The
	 * coordinates of the load filters that got no value are marked as null in the write cubes of
	 * lower priority. Returns the number of values set.
	 */
	protected int load(IOlapProcess process, Matrix matrix, long lineCount, long startLine) throws IOlapException {
		if (!matrix.hasCubeUserObject(cube)) {
			return 0;
		}
		List<Filter> factMatchFilters = new ArrayList<Filter>(cube.getCurrentMatchFilters(matrix));
		NamedMappingCollections mappingCollections = cube.getCurrentNamedMappingCollections(matrix);
		matrix.removeCubeUserObject(cube);
		if (factMatchFilters.isEmpty() || mappingCollections.size() == 0) {
			return 0;
		}
		Log.push(Log.debug("Loading data from " + cube));
		try {
			List<MappingCollection> splittedKeyMaps = mappingCollections.split();
			Log.debug(cube + " will perform " + splittedKeyMaps.size() + " SQL-statements");
			Map<Coordinate, Accumulator> results = new LinkedHashMap<Coordinate, Accumulator>();
			Set<Filter> loadFilters = new LinkedHashSet<Filter>();
			for (MappingCollection keyMap : splittedKeyMaps) {
				process.checkInterrupt();
				load(process, keyMap, factMatchFilters, lineCount, startLine, results);
				if (!keyMap.isMappingLineNumbers()) {
					loadFilters.addAll(keyMap.getLoadFilters());
				}
			}
			Dimension factDimension = cube.getModel().getFactDimension();
			int count = 0;
			for (Map.Entry<Coordinate, Accumulator> entry : results.entrySet()) {
				Coordinate coordinate = entry.getKey();
				Object value = ValueConverter.convertFact(entry.getValue().value, coordinate.get(factDimension), false);
				matrix.setValue(coordinate, value, cube);
				count++;
			}
			int priority = cube.getPriority().intValue();
			for (Filter loadFilter : loadFilters) {
				matrix.markAsNull(process, loadFilter, priority);
			}
			return count;
		} catch (SQLException e) {
			throw SQLExceptionHelper.createIOlapException(e, cube.getDatabase());
		} catch (Throwable t) {
			throw IOlapException.convert(t);
		} finally {
			Log.pop();
		}
	}

	/**
	 * Loads one collection and adds its values to results. A row goes to the requested keys its
	 * keys stand for: the key itself, and for a rollup mapping also its requested ancestors served
	 * by that mapping. Rows of other keys are skipped.
	 */
	private void load(IOlapProcess process, MappingCollection keyMap, List<Filter> allMatchFilters, long lineCount, long startLine,
			Map<Coordinate, Accumulator> results) throws IOlapException, IOlapSQLException, SQLException {
		Dimension factDimension = cube.getModel().getFactDimension();
		Set<Key> requestedFacts = new HashSet<Key>();
		Map<Dimension, Set<Key>> requestedKeys = new HashMap<Dimension, Set<Key>>();
		for (Filter loadFilter : keyMap.getLoadFilters()) {
			for (Key key : loadFilter.getKeys()) {
				Dimension dimension = key.getDimension();
				if (dimension.equals(factDimension)) {
					requestedFacts.add(key);
					continue;
				}
				Set<Key> keys = requestedKeys.get(dimension);
				if (keys == null) {
					keys = new HashSet<Key>();
					requestedKeys.put(dimension, keys);
				}
				keys.add(key);
			}
		}
		List<Filter> factMatchFilters = new ArrayList<Filter>();
		for (Filter factMatchFilter : allMatchFilters) {
			if (requestedFacts.contains(factMatchFilter.getKey(factDimension))) {
				factMatchFilters.add(factMatchFilter);
			}
		}
		if (factMatchFilters.isEmpty()) {
			return;
		}

		Map<Key, MappingKey> servingMappingKeys = new HashMap<Key, MappingKey>();
		// Mapping keys without a column: a fixed mapping stands for its key. A mapping that only
		// filters cannot tell its keys apart in the rows, so each key it serves gets a statement of
		// its own, restricted to that key's values.
		Map<MappingKey, Key> fixedKeys = new HashMap<MappingKey, Key>();
		List<Map<MappingKey, Key>> assignments = new ArrayList<Map<MappingKey, Key>>();
		assignments.add(new HashMap<MappingKey, Key>());
		for (MappingKey mappingKey : keyMap.getMappingKeys()) {
			if (mappingKey.getId() != null) {
				fixedKeys.put(mappingKey, mappingKey.getKey());
				continue;
			}
			if (cube.isGeneratingSelect(mappingKey)) {
				continue;
			}
			List<Key> served = new ArrayList<Key>();
			Set<Key> keys = requestedKeys.get(mappingKey.getDimension());
			if (keys != null) {
				for (Key key : keys) {
					if (mappingKey.equals(getServingMappingKey(key, servingMappingKeys))) {
						served.add(key);
					}
				}
			}
			if (served.isEmpty()) {
				Log.warn("Unable to load " + keyMap.getName() + " from " + cube + ": no requested key for " + mappingKey);
				return;
			}
			List<Map<MappingKey, Key>> newAssignments = new ArrayList<Map<MappingKey, Key>>();
			for (Map<MappingKey, Key> assignment : assignments) {
				for (Key key : served) {
					Map<MappingKey, Key> newAssignment = new HashMap<MappingKey, Key>(assignment);
					newAssignment.put(mappingKey, key);
					newAssignments.add(newAssignment);
				}
			}
			assignments = newAssignments;
		}
		for (Map<MappingKey, Key> assignment : assignments) {
			MappingCollection statementKeyMap = keyMap;
			Map<MappingKey, Key> statementKeys = fixedKeys;
			if (!assignment.isEmpty()) {
				statementKeyMap = keyMap.getCopy();
				statementKeys = new HashMap<MappingKey, Key>(fixedKeys);
				for (Map.Entry<MappingKey, Key> entry : assignment.entrySet()) {
					Set<Object> values = statementKeyMap.getValues(entry.getKey());
					values.clear();
					values.addAll(cube.getMappingValues(process, entry.getKey(), entry.getValue()));
					statementKeys.put(entry.getKey(), entry.getValue());
				}
			}
			process.checkInterrupt();
			load(process, statementKeyMap, factMatchFilters, statementKeys, requestedKeys, servingMappingKeys, lineCount, startLine, results);
		}
	}

	/**
	 * Runs one SELECT and adds its values to results. fixedKeys holds the keys of the mapping
	 * keys that have no column.
	 */
	private void load(IOlapProcess process, MappingCollection keyMap, List<Filter> factMatchFilters, Map<MappingKey, Key> fixedKeys,
			Map<Dimension, Set<Key>> requestedKeys, Map<Key, MappingKey> servingMappingKeys, long lineCount, long startLine,
			Map<Coordinate, Accumulator> results) throws IOlapException, IOlapSQLException, SQLException {
		Model model = cube.getModel();
		Dimension factDimension = model.getFactDimension();
		Dimension lineDimension = model.getLineDimension();
		boolean mapLines = keyMap.isMappingLineNumbers();
		boolean trace = Log.isTrace();
		List<MappingKey> mappingKeys = new ArrayList<MappingKey>(keyMap.getMappingKeys());
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			connection = cube.getConnection();
			List<SqlExpression> factExpressions = new ArrayList<SqlExpression>();
			for (Filter factMatchFilter : factMatchFilters) {
				factExpressions.add(cube.getFactExpression(factMatchFilter));
			}
			SqlGenerator generator = new SqlGenerator(cube, connection, factExpressions, keyMap, cube.generateDistinct(),
					cube.getStartTables(), true);
			String sql = generator.getSql();
			Log.push(Log.debug(sql));
			try {
				stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				cube.getDatabase().setQueryTimeout(stmt, process.getTimeoutTimestamp(), cube.getFetchSize());
				long execStart = System.currentTimeMillis();
				rs = process.executeQuery(stmt, sql);
				long execDuration = System.currentTimeMillis() - execStart;
				Log.debug("SQL-Query executed ( " + (execDuration / 1000.0) + "s )");
				EventLog.log(EventLog.EVENT_READ_SQL, process.getSession(), model.getName(), process.getName(), sql, execDuration);

				int firstFactColumn = generator.getFirstFactPosition();
				long row = 0;
				int unmappedKeys = 0;
				while (rs.next()) {
					process.checkInterrupt();
					row++;
					if (row % MOD == 0) {
						Log.debug("" + row + " rows of the result read");
					}
					Key lineKey = null;
					if (mapLines) {
						if (row <= startLine) {
							continue;
						}
						if (row - startLine > lineCount) {
							break;
						}
						lineKey = lineDimension.findKey(process, Long.toString(row - startLine));
					}
					// JDBC columns are 1-based: one column per mapping key with a selected
					// column in keyMap order, then one per fact match filter.
					int sqlColumn = 1;
					Filter rowFilter = new Filter(model);
					boolean mapped = true;
					for (MappingKey mappingKey : mappingKeys) {
						Key key;
						if (fixedKeys.containsKey(mappingKey)) {
							key = fixedKeys.get(mappingKey);
						} else {
							Object dbValue = rs.getObject(sqlColumn++);
							key = cube.findKey(mappingKey, dbValue);
							if (key == null) {
								unmappedKeys++;
								if (trace) {
									Log.trace("Unable to find key for value '" + dbValue + "' ( mapping = " + mappingKey + ")");
								}
								mapped = false;
								break;
							}
						}
						if (!addTargetKeys(rowFilter, mappingKey, key, requestedKeys.get(mappingKey.getDimension()), servingMappingKeys)) {
							mapped = false;
							break;
						}
					}
					if (!mapped) {
						continue;
					}
					if (lineKey != null) {
						rowFilter.setKey(lineKey);
					}
					for (int n = 0; n < factMatchFilters.size(); n++) {
						Filter factMatchFilter = factMatchFilters.get(n);
						Object value = ValueConverter.normalizeDatabaseResult(rs.getObject(firstFactColumn + n));
						if (value == null) {
							continue;
						}
						Key fact = factMatchFilter.getKey(factDimension);
						value = ValueConverter.convertFact(value, fact, true);
						Filter valueFilter = rowFilter.getCopy();
						valueFilter.setKeys(factMatchFilter);
						for (Coordinate coordinate : valueFilter) {
							Accumulator accumulator = results.get(coordinate);
							if (accumulator == null) {
								accumulator = new Accumulator(cube.getAggregation(factMatchFilter));
								results.put(coordinate, accumulator);
							}
							accumulator.add(value);
							if (trace) {
								Log.trace(coordinate.toString() + " = " + value);
							}
						}
					}
				}
				if (unmappedKeys > 0) {
					Log.debug(unmappedKeys + " rows skipped (unknown keys)");
				}
				Log.debug("" + row + " rows of the result read");
			} finally {
				Log.pop();
			}
		} finally {
			// Close errors are only logged, so the original exception propagates.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					Log.error(e);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					Log.error(e);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					Log.error(e);
				}
			}
		}
	}

	/**
	 * Adds the requested keys the row key stands for to the row filter; false if there is none.
	 * For a rollup mapping (a level deeper than the requested key) the ancestors are walked up.
	 */
	private boolean addTargetKeys(Filter rowFilter, MappingKey mappingKey, Key key, Set<Key> requested, Map<Key, MappingKey> servingMappingKeys)
			throws IOlapException {
		if (requested == null) {
			return false;
		}
		boolean rollup = mappingKey.getId() == null && mappingKey.getAttribute() == null && mappingKey.getLevel() > 0;
		boolean added = false;
		Key k = key;
		while (k != null && !k.isRoot()) {
			if (requested.contains(k) && mappingKey.equals(getServingMappingKey(k, servingMappingKeys))) {
				rowFilter.addKey(k);
				added = true;
			}
			if (!rollup) {
				break;
			}
			k = k.getParent();
		}
		return added;
	}

	private MappingKey getServingMappingKey(Key key, Map<Key, MappingKey> servingMappingKeys) throws IOlapException {
		if (servingMappingKeys.containsKey(key)) {
			return servingMappingKeys.get(key);
		}
		MappingKey mappingKey = cube.getMappingKey(key);
		servingMappingKeys.put(key, mappingKey);
		return mappingKey;
	}
}
