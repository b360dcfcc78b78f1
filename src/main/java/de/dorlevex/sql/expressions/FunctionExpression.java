/*
 * Builds a function call or prefix keyword around an ordered list of sub-expressions, rendering
 * them comma separated and optionally bracketed. Table and column collection recurse into each
 * sub-expression, using the checked collection to visit this node once per traversal. Each
 * instance draws a generated alias from a class-wide counter, which getSql returns instead of the
 * body when aliases are requested. The type comes from the constructor or, when that is null, from
 * the first sub-expression that reports one.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FunctionExpression extends BasicExpressionImpl {
	/**
	 * Shared across all instances and incremented on every construction, so the first instance is
	 * FE0, the next FE1.
	 */
	private static long nextAlias = 0;
	private String alias;
	private String function;
	private boolean showBrackets;
	private List<SqlExpression> subExpressions;
	private boolean isAggregating;
	private SqlType type;

	public FunctionExpression(String function, boolean showBrackets, boolean isAggregating, SqlType type) {
		this.alias = "FE" + (nextAlias++);
		this.subExpressions = new ArrayList<SqlExpression>();
		this.function = function;
		this.showBrackets = showBrackets;
		this.isAggregating = isAggregating;
		this.type = type;
	}

	public void addSubExpression(SqlExpression subExpression) {
		subExpressions.add(subExpression);
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression subExpression : subExpressions) {
			subExpression.addTables(checked, tables, allTables);
		}
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression subExpression : subExpressions) {
			subExpression.addColumns(columns);
		}
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		// The alias replaces the whole call, so sub-expressions are not rendered at all in this
		// case.
		if (useAlias)
			return alias;

		String sql = function;
		if (showBrackets) {
			sql += "(";
		}

		boolean first = true;
		for (SqlExpression subExpression : subExpressions) {
			if (!first)
				sql += ",";
			first = false;

			// Each argument gets a leading space and one trailing space closes the list, so SUM
			// over one column x gives "SUM( x )", while no arguments with brackets give "SUM()".
			sql += " " + subExpression.getSql(qualified, useAlias);
		}

		if (subExpressions.size() > 0)
			sql += " ";

		if (showBrackets) {
			sql += ")";
		}
		return sql;
	}

	public String getAlias() {
		return alias;
	}

	public SqlType getType() {
		if (type != null) {
			return type;
		}
			
		for (SqlExpression subExpression : subExpressions) {
			SqlType type = subExpression.getType();
			if (type != null)
				return type;
		}
		return null;
	}

	public boolean isAggregated() {
		if (isAggregating)
			return true;

		// Besides the constructor flag, the names SUM, MIN, MAX, AVG and COUNT count as aggregates
		// in any letter case.
		if (function.equalsIgnoreCase("SUM") || function.equalsIgnoreCase("MIN") || function.equalsIgnoreCase("MAX") || function.equalsIgnoreCase("AVG")
				|| function.equalsIgnoreCase("COUNT"))
			return true;
		return false;
	}

	/**
	 * Returns the expressions of this function.
	 * 
	 * @return a list of type {@link SqlExpression}, never null.
	 */
	public List<SqlExpression> getSubExpressions() {
		// The live list is returned, so additions through it change what getSql renders.
		return subExpressions;
	}

	@Override
	public boolean isOrderable() {
		return true;
	}
}
