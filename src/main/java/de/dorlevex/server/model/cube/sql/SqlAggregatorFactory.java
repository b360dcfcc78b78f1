/*
 * Fills an offline aggregator from the SQL cube's database. Callers register dimensions with an
 * offline mode and facts with an operator; create builds a CondensedAggregator from these, and
 * process then loads and aggregates. Loading first enumerates every combination of usable
 * dimension mappings into mapping collections, splits them, runs one SELECT per split part, and
 * turns each result row into coordinates whose fact values go into the aggregator. The registered
 * dimension and fact lists are read by every step, so registration has to finish before create and
 * process are called.
 */
package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.mapping.MappingCollection;
import de.dorlevex.server.model.cube.mapping.MappingKey;
import de.dorlevex.server.model.cube.mapping.NamedMappingCollections;
import de.dorlevex.server.model.cube.offline.Aggregator;
import de.dorlevex.server.model.cube.offline.AggregatorFactory;
import de.dorlevex.server.model.cube.offline.CondensedAggregator;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.ValueConverter;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.AggregateExpression;
import de.dorlevex.sql.expressions.SqlExpression;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlAggregatorFactory implements AggregatorFactory {

	/**
	 * Dimension modes: NONE leaves the dimension unmapped, ROLLUP skips level 0 and adds the
	 * generic level and attribute mappings only for the deepest level that has one, and QUERY
	 * tries them at every level.
	 */
	protected static final int OFFLINEMODE_NONE = 0;
	protected static final int OFFLINEMODE_ROLLUP = 1;
	protected static final int OFFLINEMODE_QUERY = 2;	
	/**
	 * Upper bound on mapping collections while enumerating dimensions; exceeding it aborts with
	 * IOlapError.
	 */
	private static final int MAX_MAPPINGS = 100000;
	/**
	 * Progress is logged every MOD result rows, for example at rows 10000 and 20000.
	 */
	private static final int MOD = 10000;

	private SqlCube cube;

	private List<Dimension> dimensions;
	/**
	 * Only the first mode registered for a dimension is kept, since addDimension ignores
	 * duplicates.
	 */
	private Map<Dimension, Integer> modes;
	private List<Key> facts;
	/**
	 * An operator of 0 means the aggregate function is taken from the fact expression instead.
	 */
	private Map<Key, Integer> operators;

	private int fetchSize;
	private int granularity;
	private Expression storeMatchExpression;
	private boolean optimizeInMemory;

	public SqlAggregatorFactory(SqlCube cube, int granularity, int fetchSize, Expression storeMatchExpression, boolean optimizeInMemory) {
		super();
		this.dimensions = new ArrayList<Dimension>();
		this.modes = new HashMap<Dimension, Integer>();
		this.facts = new ArrayList<Key>();
		this.operators = new HashMap<Key, Integer>();
		this.cube = cube;
		this.granularity = granularity;
		this.fetchSize = fetchSize;
		this.storeMatchExpression = storeMatchExpression;
		this.optimizeInMemory = optimizeInMemory;
	}

	public void addDimension(Dimension dimension, int mode) {
		if (!this.dimensions.contains(dimension)) {
			this.dimensions.add(dimension);
			this.modes.put(dimension, mode);
		}
	}

	/**
	 * A fact added twice appears twice in the list, while the map keeps only the last operator.
	 */
	public void addFact(Key fact, int operator) {
		this.facts.add(fact);
		this.operators.put(fact, operator);
	}

	public Aggregator create(OfflineCube cube, ControlledBTree db) throws IOlapException {
		// The aggregator gets a copy of the dimension list but the live fact list.
		return new CondensedAggregator(cube, db, getStoredDimensions(), getRollupDimensions(), getStoredFacts(), getOperators(), granularity, optimizeInMemory);
	}

	/**
	 * cleanUp runs even when loading or aggregation throws. Without any fact-match filter no SQL
	 * runs, yet the dimension mappings are still built and aggregate is still called.
	 */
	public void process(IOlapProcess process, Aggregator aggregator) throws IOlapException {
		try {
			List<Filter> factMatchFilters = findLoadableFacts();
			NamedMappingCollections mappingCollections = findLoadableDimensions(process);
			// No load required if no fact is loadable
			if (factMatchFilters.size() > 0) {
				loadMappingCollections(process, factMatchFilters, mappingCollections, aggregator);
			}
			aggregator.aggregate(process);
		} finally {
			aggregator.cleanUp();
		}
	}

	/**
	 * For each stored fact, a non-zero registered operator wins; otherwise the first match filter
	 * whose fact expression is an AggregateExpression supplies its function. Facts with neither,
	 * and facts without any match filter even if they have an operator, are left out of the map.
	 */
	private Map<Key, Integer> getOperators() {
		Map<Key, Integer> result = new HashMap<Key, Integer>();
		for (Key fact : getStoredFacts()) {
			for (Filter matchFilter : cube.getFactMatchFilters(fact)) {
				int operator = this.operators.get(fact);
				if (operator != 0) {
					result.put(fact, operator);
					break;
				}
				SqlExpression factExpression = cube.getFactExpression(matchFilter);
				if (factExpression.getRealExpression() instanceof AggregateExpression) {
					AggregateExpression ae = (AggregateExpression)factExpression.getRealExpression();
					operator = ae.getAggregateFunction();
					result.put(fact, operator);
					break;
				}
			}
		}
		return result;
	}

	private Set<Dimension> getRollupDimensions() throws IOlapError {
		Set<Dimension> result = new HashSet<Dimension>();
		for (Dimension dimension : modes.keySet()) {
			int mode = modes.get(dimension).intValue();
			if (mode == OFFLINEMODE_ROLLUP) {
				result.add(dimension);
			}
		}
		return result;
	}

	/**
	 * Concatenates the match filters of all facts in registration order; load builds the fact
	 * expressions and reads the fact columns in this same order.
	 */
	private List<Filter> findLoadableFacts() {
		List<Filter> factMatchFilters = new ArrayList<Filter>();
		for (Key fact : this.facts) {
			factMatchFilters.addAll(cube.getFactMatchFilters(fact));
		}
		return factMatchFilters;
	}

	/**
	 * Starts from one collection holding the match expression's fixed filter and, dimension by
	 * dimension, replaces each collection by one copy per mapping the cube has properties for, so
	 * counts multiply: two collections and a dimension with three usable mappings give six. Fact
	 * dimensions are skipped, and a collection that gets no mapping for a dimension is carried
	 * over unchanged.
	 */
	private NamedMappingCollections findLoadableDimensions(IOlapProcess process) throws IOlapException {
		Model model = cube.getModel();
		NamedMappingCollections mappingCollections = new NamedMappingCollections(cube);
		Filter basicFilter = new Filter(model);
		Expression matchExpression = cube.getMatchExpression();
		if (matchExpression != null) {
			basicFilter = matchExpression.getFixedFilter(process, model);
		}
		MappingCollection firstMappingCollection = new MappingCollection(cube);
		firstMappingCollection.addFilter(basicFilter);
		mappingCollections.add(firstMappingCollection);
		for (Dimension dimension : dimensions) {
			process.checkInterrupt();
			if (dimension.isFactDimension()) {
				continue;
			}
			int mode = modes.get(dimension).intValue();
			NamedMappingCollections newMappingCollections = new NamedMappingCollections(cube);
			Iterator<MappingCollection> i = mappingCollections.getMappingCollections().iterator();
			while (i.hasNext()) {
				MappingCollection oldMappingCollection = i.next();
				process.checkInterrupt();
				boolean dimensionMapped = false;
				boolean dimensionRolled = false;
				if (mode != OFFLINEMODE_NONE) {
					// Levels are walked from the deepest to the top, which lets ROLLUP stop adding
					// generic mappings after the deepest one found.
					for (int level = dimension.getDepth() - 1; level >= 0; level--) {
						// Rollup on Level 0 (first level) means ignore dimension != all
						if (level == 0 && mode == OFFLINEMODE_ROLLUP) {
							continue;
						}
						boolean levelMapped = false;
						// Add mappable subkeys
						List<Key> mappedKeys = cube.getMappableKeys(dimension, level);
						for (Key mappedKey : mappedKeys) {
							if (addMappingPermuatation(newMappingCollections, oldMappingCollection, dimension, mappedKey, mappedKey.getLevel(), null)) {
								levelMapped = true;
							}
						}
						// In ROLLUP mode dimensionRolled turns true on the first success, so
						// shallower levels only add their concrete mappable keys.
						if (mode == OFFLINEMODE_QUERY || !dimensionRolled) {
							// Add level mapping
							if (addMappingPermuatation(newMappingCollections, oldMappingCollection, dimension, null, -1, null)) {
								levelMapped = true;
								dimensionRolled = true;
							}
							if (addMappingPermuatation(newMappingCollections, oldMappingCollection, dimension, null, level, null)) {
								levelMapped = true;
								dimensionRolled = true;
							}
							// For each attribute the levelless mapping is preferred; the levelled
							// one is tried only when it does not exist.
							for (Attribute attribute : dimension.getAttributes()) {
								// Add attribute mapping
								if (addMappingPermuatation(newMappingCollections, oldMappingCollection, dimension, null, -1, attribute.getName())) {
									levelMapped = true;
									dimensionRolled = true;
								} else if (addMappingPermuatation(newMappingCollections, oldMappingCollection, dimension, null, level, attribute.getName())) {
									levelMapped = true;
									dimensionRolled = true;
								}
							}
						}
						// At level 0 with nothing mapped there, the unchanged collection is kept
						// as well, next to any deeper mappings already added.
						if (level == 0 && !levelMapped) {
							newMappingCollections.add(oldMappingCollection);
							dimensionMapped = true;
						}
						dimensionMapped |= levelMapped;
					}
				}
				if (!dimensionMapped) {
					// Keep the collection unchanged if the dimension isn't mapped
					newMappingCollections.add(oldMappingCollection);
				}
				// Checked after every old collection, so an overflow aborts before the rest of the
				// dimension is expanded.
				if (newMappingCollections.size() > MAX_MAPPINGS) {
					throw new IOlapError("Maximum number of potential SQL-statements reached (>" + MAX_MAPPINGS + ")");
				}
			}
			if (LogManager.getMaxServerity() >= Log.SERVERITY_TRACE) {
				Log.trace("Dimension " + dimension + " added to mapping-collection (" + newMappingCollections.size() + " entries)");
			}
			mappingCollections = newMappingCollections;
		}
		return mappingCollections;
	}

	/**
	 * The old collection is never changed; each accepted mapping produces an extended copy, and a
	 * mapping without properties adds nothing and returns false.
	 */
	private boolean addMappingPermuatation(NamedMappingCollections newMappingCollections, MappingCollection oldMappingCollection, Dimension dimension, Key key, int level, String attributeName) {
		MappingKey mappingKey = MappingKey.create(dimension, key, level, attributeName);
		if (cube.getMappingProperties(mappingKey) == null) {
			return false;
		}
		MappingCollection newMappingCollection = oldMappingCollection.getCopy();
		// Add hierarchy mapping
		newMappingCollection.add(mappingKey);
		newMappingCollections.add(newMappingCollection);
		return true;
	}

	private void loadMappingCollections(IOlapProcess process, List<Filter> factMatchFilters, NamedMappingCollections mappingCollections, Aggregator aggregator) throws IOlapException {
		// The debug line counts the unsplit collections; each split part is then loaded with its
		// own query.
		List<MappingCollection> splittedKeyMaps = mappingCollections.split();
		Log.push(Log.debug("Loading base data"));
		try {
			Log.debug(cube + " will perform " + mappingCollections.size() + " SQL-statements to fill the cube");
			for (MappingCollection splittedKeyMap : splittedKeyMaps) {
				process.checkInterrupt();
				load(process, splittedKeyMap, factMatchFilters, aggregator);
			}
		} catch (Throwable t) {
			Log.error(t);
			throw IOlapException.convert(t);
		} finally {
			Log.pop();
		}
	}

	/**
	 * Runs one SELECT for a mapping collection and streams its forward-only, read-only result.
	 * Columns are read left to right: first one per mapping key without a fixed key whose mapping
	 * generates a select, then one per fact-match filter.
	 */
	private void load(IOlapProcess process, MappingCollection keyMap, List<Filter> factMatchFilters, Aggregator aggregator) throws IOlapException, IOlapSQLException, SQLException, IOException {
		Model model = cube.getModel();
		boolean trace = Log.isTrace();
		List<Key> facts = getStoredFacts();
		int factCount = facts.size();
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		Matrix matrix = null;
		boolean pushed = false;
		try {
			Expression matchExpression = cube.getMatchExpression();
			Filter basicFilter = new Filter(model);
			if (matchExpression != null) {
				basicFilter = matchExpression.getFixedFilter(process, model);
				// The fixed filter is also added to the passed collection, so the caller's
				// collection is changed here.
				keyMap.addFilter(basicFilter);
			}
			connection = cube.getDatabase().getConnection();
			List<SqlExpression> factExpressions = new ArrayList<SqlExpression>();
			for (Filter matchFilter : factMatchFilters) {
				factExpressions.add(cube.getFactExpression(matchFilter));
			}
			SqlGenerator generator = new SqlGenerator(cube, connection, factExpressions, keyMap, cube.generateDistinct(), cube.getStartTables(), true);
			String sql = generator.getSql();
			Log.push(Log.debug(sql));
			pushed = true;
			// The matrix evaluates the match expressions per coordinate and is committed in the
			// finally block.
			matrix = MatrixFactory.createMatrix(cube.getModel(), cube, process);
			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			cube.getDatabase().setQueryTimeout(stmt, process.getTimeoutTimestamp(), fetchSize);
			Log.debug("Statement created");
			long execStart = System.currentTimeMillis();
			rs = process.executeQuery(stmt, sql);
			long execDuration = System.currentTimeMillis() - execStart;
			Log.debug("SQL-Query executed ( " + (execDuration / 1000.0) + "s )");
			EventLog.log(EventLog.EVENT_READ_SQL, process.getSession(), cube.getModel().getName(), null, sql, execDuration);
			Dimension factDimension = cube.getModel().getFactDimension();
			Key factRoot = factDimension.getRootKey();
			Filter[] factMatchFilterArray = factMatchFilters.toArray(new Filter[0]);
			// Maps each match filter to its fact's slot in the stored facts. Example: facts [A, B]
			// and filters [A1, A2, B1] give indices [0, 0, 1], so both A filters write into slot
			// 0.
			int[] factIndices = new int[factMatchFilters.size()];
			boolean hasAnyFactMatch = false;
			int pos = 0;
			for (Filter factMatchFilter : factMatchFilters) {
				Key fact = factMatchFilter.getKey(factDimension);
				// A filter with more than one key also restricts other dimensions, so one row can
				// expand to several coordinates; values are then flushed whenever the coordinate
				// changes.
				if (factMatchFilter.getKeys().size() > 1) {
					hasAnyFactMatch = true;
				}
				factIndices[pos] = facts.indexOf(fact);
				pos++;
			}
			long row = 0;
			int unmappedKeys = 0;
			Set<Dimension> rollupDimensions = getRollupDimensions();
			while (rs.next()) {
				process.checkInterrupt();
				row++;
				if (row % MOD == 0) {
					Log.debug("" + row + " rows of the result read (store-size: " + aggregator.getCount() + " records)");
				}
				int sqlColumn = 1;
				Filter rowFilter = basicFilter.getCopy();
				for (MappingKey mappingKey : keyMap.getMappingKeys()) {
					Key key = mappingKey.getKey();
					// Mappings with a fixed key use it directly; those generating a select read
					// the next column and look up the key.
					if (key == null && cube.isGeneratingSelect(mappingKey)) {
						Object attributeValue = rs.getObject(sqlColumn++);
						key = cube.findKey(mappingKey, attributeValue);
						if (key == null) {
							unmappedKeys++;
							String message = "Unable to find key for attribute-value '" + attributeValue + "' ( mapping = " + mappingKey + "), mapping to root";
							aggregator.addLogEntry(message);
							Dimension dimension = mappingKey.getDimension();
							// An unfound key counts as unmapped; in ROLLUP dimensions it falls
							// back to the root key, otherwise it stays null and the whole row is
							// dropped below.
							if (dimension != null && rollupDimensions.contains(dimension)) {
								key = dimension.getRootKey();
							}
						} else if (mappingKey.getLevel() >= 0 && key.getLevel() != mappingKey.getLevel()) {
							unmappedKeys++;
							String message = "The loaded key '" + key.getId() + "' has a wrong level" + "' ( mapping = " + mappingKey + ")";
							aggregator.addLogEntry(message);
						}
					}
					if (key == null) {
						rowFilter = null;
						break;
					} else {
						rowFilter.setKey(key);
					}
				}
				if (rowFilter != null) {
					// Values are indexed by stored fact position, so one array holds all facts of
					// a coordinate.
					Object[] values = new Object[factCount];
					Coordinate lastValueCoordinate = null;
					for (int n = 0; n < factMatchFilterArray.length; n++) {
						Filter factMatchFilter = factMatchFilterArray[n];
						Filter valueFilter = rowFilter.getCopy();
						valueFilter.setKeys(factMatchFilter);
						Object value = rs.getObject(sqlColumn++);
						value = ValueConverter.normalizeDatabaseResult(value);
						Key fact = factMatchFilter.getKey(factDimension);
						value = ValueConverter.convertFact(value, fact, true);
						if (value != null) {
							for (Coordinate valueCoordinate : valueFilter) {
								// Setting the fact root makes coordinates of different facts
								// compare equal, so the facts of one row collect into the same
								// values array.
								valueCoordinate.set(factRoot);
								if (hasAnyFactMatch && lastValueCoordinate != null && !valueCoordinate.equals(lastValueCoordinate)) {
									aggregator.storeValues(process, lastValueCoordinate, values);
									values = new Object[values.length];
								}
								lastValueCoordinate = valueCoordinate;
								// Coordinates rejected by the cube's match expression or the store
								// match expression leave their slot unset.
								if (matchExpression != null && !BooleanHelper.containsTrue(matchExpression.calc(process, matrix, valueCoordinate))) {
									continue;
								}
								if (storeMatchExpression != null && !BooleanHelper.containsTrue(storeMatchExpression.calc(process, matrix, valueCoordinate))) {
									continue;
								}
								values[factIndices[n]] = value;
								if (trace) {
									Log.trace(valueCoordinate.toString() + " = " + value);
								}
							}
						}
					}
					// Flushes the row's last coordinate; a row whose fact values are all null
					// stores nothing.
					if (lastValueCoordinate != null) {
						aggregator.storeValues(process, lastValueCoordinate, values);
					}
				}
			}
			// Unmapped keys are reported to the aggregator once per query, after all rows are
			// read.
			aggregator.addUnmappedKeys(unmappedKeys);
			Log.debug("" + row + " rows of the result read (store-size: " + aggregator.getCount() + " records)");
		} finally {
			if (matrix != null) {
				matrix.commit();
			}
			// Each close failure is only logged, so the later resources are still closed and the
			// original exception is not replaced.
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
			// Pops only when the SQL was pushed, matching the push made after generating the
			// statement.
			if (pushed) {
				Log.pop();
			}
		}
	}

	/**
	 * Returns a copy, so callers cannot change the registered dimensions.
	 */
	public List<Dimension> getStoredDimensions() {
		return new ArrayList<Dimension>(this.dimensions);
	}

	/**
	 * Returns the live list; changes made by a caller change the facts that create and load use.
	 */
	public List<Key> getStoredFacts() {
		return this.facts;
	}

}
