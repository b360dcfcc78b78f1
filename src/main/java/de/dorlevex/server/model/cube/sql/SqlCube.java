/*
 * Backs a mapping cube with an SQL database. Facts are registered with a match filter and an SQL
 * expression, and dimension or attribute mappings with per-key properties: expression, where
 * clause, operator, omit thresholds and generation mode. Loading and adding values are delegated
 * to the SqlLoadImpl and SqlAddImpl helpers, which the constructor creates with this cube. The
 * start tables are computed once from the fact expressions and then cached, so facts must be
 * registered before getStartTables is first called.
 */
package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.WriteCube;
import de.dorlevex.server.model.cube.mapping.MappingCube;
import de.dorlevex.server.model.cube.mapping.MappingKey;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.IOlapSQLConnectionException;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.Table;

import java.sql.Connection;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cube whose values are loaded from and added to an SQL database.<br>
 * Facts are mapped to SQL expressions per match filter, dimensions and
 * attributes are mapped to SQL expressions per mapping key.
 */
public class SqlCube extends MappingCube implements WriteCube {
	/**
	 * Settings for one mapping key, filled only by addMapping and looked up by the getters below.
	 */
	public class SqlMappingProperties {
		public Dimension dimension;
		public int level;
		public SqlExpression expression;
		public SqlExpression where;
		public int operator;
		public boolean swapped;
		/**
		 * Set to 1.1 by addMapping when the operator is not equal, otherwise the given value.
		 */
		public double obmitPercentage;
		public int obmitLimit;
		public boolean generateSelects;
		public boolean generateWhere;
	}

	/**
	 * True when responseable to load values
	 */
	private boolean canLoad = false;

	/**
	 * True when responseable to store values / save data
	 */
	private boolean canStore = false;

	private Database database;
	private SqlExpression where;

	/**
	 * Null when not ordered
	 */

	private SqlExpression orderExpression = null;

	/**
	 * Used when ordered
	 */
	private boolean orderDescending = false;

	/**
	 * If true generate select distinct
	 */
	private boolean generateDistinct = false;

	/**
	 * Keyed by the match filter built in addFactExpression; registering an equal filter again
	 * replaces the earlier SQL expression.
	 */
	private Map<Filter, SqlExpression> factSqlExpressions;
	/**
	 * One entry per mapping key; addMapping rejects a key that is already present.
	 */
	private Map<MappingKey, SqlMappingProperties> mappingProperties;
	private String tableOrder;
	// calculated
	private List<Table> startTables;

	private boolean keepAdhocCube;

	private int fetchSize;

	/**
	 * Creates a cube under the specified model.
	 */
	protected SqlCube(String name, Model model, Expression matchExpression,
			Database database, SqlExpression where,
			SqlExpression orderExpression, boolean orderDescending,
			boolean distinct, int matchMode, boolean canLoad,
			boolean canStore, String tableOrder, String description,
			boolean isVisible, boolean keepAdhocCube, int fetchSize) throws IOlapException {
		super(name, model, matchMode, matchExpression, false);
		this.database = database;
		this.where = where;
		this.orderExpression = orderExpression;
		this.orderDescending = orderDescending;
		generateDistinct = distinct;
		this.fetchSize = fetchSize;
		this.canLoad = canLoad;
		this.canStore = canStore;
		this.description = description;
		this.isVisible = isVisible;
		this.keepAdhocCube = keepAdhocCube;
		this.tableOrder = tableOrder;
		factSqlExpressions = new HashMap<Filter, SqlExpression>();
		mappingProperties = new HashMap<MappingKey, SqlMappingProperties>();
		// The helpers receive this cube itself, so facts and mappings registered after
		// construction land in the same maps they can reach through its getters.
		sqlLoader = new SqlLoadImpl(this);
		sqlAdd = new SqlAddImpl(this);
	}

	protected void addFactExpression(IOlapProcess process, Key fact,
			Expression matchExpression, SqlExpression sqlExpression,
			int aggregation) throws IOlapException {
		// The same filter object is handed to the parent cube and used as the key for the SQL
		// expression, which keeps the two registrations in step.
		Filter matchFilter = buildMatchFilter(process, fact, matchExpression);
		super.addFact(fact, matchFilter, aggregation);
		factSqlExpressions.put(matchFilter, sqlExpression);
	}

	public Collection<Table> getStartTables() {
		// Built on first call and never reset, so fact expressions added afterwards are not
		// reflected; only fact expressions contribute tables, not mapping expressions.
		if (startTables == null) {
			startTables = new ArrayList<Table>();
			for (SqlExpression e : factSqlExpressions.values()) {
				e.addTables(startTables);
			}
		}
		return startTables;
	}

	public Database getDatabase() {
		return database;
	}

	public Connection getConnection() throws IOlapError,
			IOlapSQLException {
		try {
			return database.getConnection();
		} catch (IOlapSQLConnectionException e) {
			// In offline mode a connection failure becomes an IOlapError with a fixed message;
			// otherwise the original exception is rethrown.
			if (Engine.getConfig().isOffline())
				throw new IOlapError("Data not available in offline mode");
			throw e;
		}
	}

	public SqlExpression getWhere() {
		return where;
	}

	protected void addMapping(Dimension dimension, Key key, int level,
			String attributeName, SqlExpression expression, boolean trim,
			Format format, String prefix, double obmitPercentage,
			int omitLimit, String nullValue, SqlExpression whereExpression,
			int operator, boolean swap, String mode, boolean rollup)
			throws IOlapException {
		// A given key overrides the level argument with its own level.
		if (key != null)
			level = key.getLevel(); // level is taken from the key
		super.addMappableDimension(dimension, key, level, attributeName, trim,
				format, nullValue, prefix, rollup);
		MappingKey mappingKey = MappingKey.create(dimension, key, level,
				attributeName);
		// This duplicate check runs after the parent has already registered the mappable
		// dimension.
		if (mappingProperties.containsKey(mappingKey))
			throw new IOlapError(mappingKey + " is mapped more than once in "
					+ this);
		SqlMappingProperties props = new SqlMappingProperties();
		mappingProperties.put(mappingKey, props);
		props.dimension = dimension;
		props.level = level;
		props.expression = expression;
		props.where = whereExpression;
		props.operator = operator;
		// For a non-equal operator the arguments are ignored: the percentage becomes 1.1 and the
		// limit 0; with the equal operator, 0.5 and 20 would be stored as given.
		props.obmitPercentage = (operator != SqlExpression.OPERATOR_EQUAL ? 1.1
				: obmitPercentage);
		props.obmitLimit = (operator != SqlExpression.OPERATOR_EQUAL ? 0 : omitLimit);
		props.swapped = swap;
		// The mode "complete" sets both flags, "select" or "where" sets only one, and any other
		// value, null included, leaves both false.
		props.generateSelects = "complete".equals(mode)
				|| "select".equals(mode);
		props.generateWhere = "complete".equals(mode) || "where".equals(mode);
	}

	protected SqlExpression getExpression(MappingKey mappingKey) {
		SqlMappingProperties p = mappingProperties.get(mappingKey);
		if (p == null)
			return null;
		return p.expression;
	}

	protected SqlExpression getFactExpression(Filter matchFilter) {
		return factSqlExpressions.get(matchFilter);
	}

	public String toString() {
		if (getName() != null)
			return "SQL-Cube '" + getName() + "'";
		return "SQL-Cube";
	}

	public String getType() {
		return "SQL-Cube";
	}

	/**
	 * Returns true when responseable to load values
	 */

	public boolean canLoad() {
		return canLoad;
	}

	/**
	 * Returns true when responseable to store values / save data
	 */
	public boolean canStore() {
		return canStore;
	}

	/**
	 * The checked SQL exception is wrapped in an unchecked one, so callers see a RuntimeException.
	 */
	public int getMaxINCount() {
		try {
			return database.getMaxINCount();
		} catch (IOlapSQLException e) {
			throw new RuntimeException(e);
		}
	}

	private SqlLoadImpl sqlLoader = null;
	private SqlAddImpl sqlAdd = null;

	public int load(IOlapProcess process, Matrix matrix,
			QueryParameter[] parameters) throws IOlapException {
		// The line count is capped by the model's maximum result size: with a maximum of 1000 and
		// a matrix of 5000 lines, 1000 lines are loaded from the matrix's start line.
		int maxLineNumber = getModel().getMaxResultSize();
		long lineCount = Math.min(maxLineNumber, matrix.getLineCount());
		return sqlLoader.load(process, matrix, lineCount,
				matrix.getStartLine());
	}

	public boolean setValue(IOlapProcess process, Coordinate coordinate, Object value, Matrix m)
			throws IOlapException {
		return sqlAdd.addValue(process, coordinate, value, m);
	}

	public void markAsNull(IOlapProcess process, Filter filter, boolean[] rows) throws IOlapException {
	}
	
	public void markAsNull(IOlapProcess process, Filter filter) throws IOlapException {
	}

	public void commit(IOlapProcess process) throws IOlapException {
	}

	/**
	 * Returns 1.0 for an unmapped key, which differs from the 1.1 stored for non-equal operators.
	 */
	public double getOmitPercentage(MappingKey mappingKey) {
		SqlMappingProperties p = mappingProperties.get(mappingKey);
		if (p == null)
			return 1.0;
		return p.obmitPercentage;
	}

	/**
	 * Returns 0 for an unmapped key, the same value stored for non-equal operators.
	 */
	public int getOmitLimit(MappingKey mappingKey) {
		SqlMappingProperties p = mappingProperties.get(mappingKey);
		if (p == null)
			return 0;
		return p.obmitLimit;
	}

	public String getTableOrder() {
		return tableOrder;
	}

	protected boolean generateDistinct() {
		return generateDistinct;
	}

	@Override
	public Collection<Dimension> getMappedDimensions() {
		// A dimension is dropped if any of its mappings does not generate selects, even when
		// another mapping of the same dimension does.
		Collection<Dimension> mappedDimensions = super.getMappedDimensions();
		for (SqlMappingProperties p : mappingProperties.values()) {
			if (!p.generateSelects)
				mappedDimensions.remove(p.dimension);
		}
		return mappedDimensions;
	}

	@Override
	protected boolean isGeneratingSelect(MappingKey key) {
		// Unmapped keys never generate a select.
		SqlMappingProperties p = mappingProperties.get(key);
		if (p == null)
			return false;
		return p.generateSelects;
	}

	public List<Dimension> getDimensions() throws IOlapException {
		// The TreeSet removes duplicate dimensions from several mappings and orders the result by
		// the dimension's natural ordering; the model's fact dimension is always included.
		Set<Dimension> dimensions = new TreeSet<Dimension>();
		dimensions.add(getModel().getFactDimension());
		for (SqlMappingProperties p : mappingProperties.values()) {
			dimensions.add(p.dimension);
		}
		return new ArrayList<Dimension>(dimensions);
	}

	private String description;
	private boolean isVisible;

	public String getDescription() {
		return description;
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	public Integer getPriority() {
		// Every SQL cube reports the fixed data-source priority.
		return Cube.PRIORITY_DATASOURCE;
	}

	public boolean isKeepAdhoc() {
		return keepAdhocCube;
	}

	@Override
	protected boolean isFiltered(MappingKey mappingKey) {
		// Unmapped keys are never filtered; mapped keys are filtered only when their mode was
		// "complete" or "where".
		SqlMappingProperties p = mappingProperties.get(mappingKey);
		if (p == null)
			return false;
		return p.generateWhere;
	}

	protected SqlMappingProperties getMappingProperties(MappingKey mappingKey) {
		// May return null when the key was never mapped.
		return mappingProperties.get(mappingKey);
	}

	protected SqlExpression getOrderExpression() {
		return orderExpression;
	}

	protected boolean isOrderedDescending() {
		return orderDescending;
	}

	/**
	 * Returned unchanged from the constructor argument.
	 */
	public int getFetchSize() {
		return fetchSize;
	}

}
