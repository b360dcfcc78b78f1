/*
 * Builds one SQL aggregate call over a sub expression and reports its result type. getSql writes
 * either the full call or the generated alias assigned at construction. Table and column gathering
 * mark this node as visited and then pass on to the sub expression.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * An aggregation of a sub expression: 1 SUM, 2 MIN, 3 MAX, 4 AVG, 5 COUNT, 6 COUNT DISTINCT.
 */
public class AggregateExpression extends BasicExpressionImpl {
	private final static int AGGREGATION_SUM = 1;
	private final static int AGGREGATION_MIN = 2;
	private final static int AGGREGATION_MAX = 3;
	private final static int AGGREGATION_AVG = 4;
	private final static int AGGREGATION_COUNT = 5;
	private final static int AGGREGATION_COUNT_DISTINCT = 6;

	/**
	 * Shared by all instances; each constructor takes the current value and then increments it, so
	 * the first expression built gets AE0 and the next AE1.
	 */
	private static long nextAlias = 0;
	private int aggregateFunction;
	private SqlExpression subExpression;
	private String alias;

	public AggregateExpression(int aggregateFunction, SqlExpression subExpression) {
		this.aggregateFunction = aggregateFunction;
		this.subExpression = subExpression;
		this.alias = "AE" + (nextAlias++);
	}

	public int getAggregateFunction() {
		return aggregateFunction;
	}

	public SqlExpression getSubExpression() {
		return subExpression;
	}

	/**
	 * The sql function name; COUNT DISTINCT gives COUNT (see isDistinct()).
	 */
	public String getAggregateFunctionText() throws IOlapSQLException {
		// Any code outside 1 to 6 falls through to the exception below.
		switch (aggregateFunction) {
		case AGGREGATION_SUM:
			return "SUM";
		case AGGREGATION_MIN:
			return "MIN";
		case AGGREGATION_MAX:
			return "MAX";
		case AGGREGATION_AVG:
			return "AVG";
		case AGGREGATION_COUNT:
		case AGGREGATION_COUNT_DISTINCT:
			return "COUNT";
		}
		throw new IOlapSQLException("Invalid aggregation function " + aggregateFunction);
	}

	public boolean isDistinct() {
		return aggregateFunction == AGGREGATION_COUNT_DISTINCT;
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		// The checked collection stops a node that is reached twice from being walked again, so
		// each node's sub expression is visited once.
		if (checked.contains(this))
			return;
		checked.add(this);

		subExpression.addTables(checked, tables, allTables);
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		subExpression.addColumns(checked, columns);
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		// With useAlias the result is only the name, such as "AE3". Otherwise code 6 over a column
		// x gives "COUNT( DISTINCT x )", with the sub expression always written in full rather
		// than as an alias.
		if (useAlias)
			return alias;
		return getAggregateFunctionText() + "( " + (isDistinct() ? "DISTINCT " : "") + subExpression.getSql(qualified, false) + " )";
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * COUNT gives INTEGER, AVG DOUBLE, the others the type of the sub expression.
	 */
	public SqlType getType() {
		// Unlike getAggregateFunctionText, an unknown code does not throw here; it takes the
		// default branch and yields the sub expression's type.
		switch (aggregateFunction) {
		case AGGREGATION_COUNT:
		case AGGREGATION_COUNT_DISTINCT:
			return SqlType.INTEGER;
		case AGGREGATION_AVG:
			return SqlType.DOUBLE;
		default:
			return subExpression.getType();
		}
	}

	public boolean isAggregated() {
		return true;
	}

	@Override
	public boolean isOrderable() {
		return true;
	}
}
