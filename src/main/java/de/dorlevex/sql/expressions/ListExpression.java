/*
 * Renders a parenthesised, comma-separated list of expressions and forwards table and column
 * collection to each entry, visiting this node once per traversal. Its type is taken from the
 * first entry alone, and it never carries an alias.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ListExpression extends BasicExpressionImpl {
	private List<SqlExpression> expressions;

	public ListExpression(List<SqlExpression> expressions) {
		// The given list is kept rather than copied, so later changes to it show up in the
		// rendered SQL.
		this.expressions = expressions;
	}

	public ListExpression(Set<SqlExpression> expressions) {
		// A set is copied into a list, fixing its iteration order at construction time.
		this.expressions = new ArrayList<SqlExpression>(expressions);
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression expression : expressions) {
			expression.addTables(checked, tables, allTables);
		}
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression expression : expressions) {
			expression.addColumns(columns);
		}
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		StringBuffer sql = new StringBuffer();
		// Entries sit between "( " and " )" separated by ", ", so entries a and b give "( a, b )"
		// and an empty list gives "(  )".
		sql.append("( ");
		boolean first = true;
		for (SqlExpression expression : expressions) {
			if (!first) {
				sql.append(", ");
			}
			first = false;

			sql.append(expression.getSql(qualified, useAlias));
		}
		sql.append(" )");
		return sql.toString();
	}

	public String getAlias() {
		return null;
	}

	public SqlType getType() {
		// Only the first entry decides the type; an empty list yields null.
		if (expressions.size() > 0) {
			SqlExpression expression = expressions.get(0);
			return expression.getType();
		}
		return null;
	}

	public boolean isAggregated() {
		return false;
	}

	@Override
	public boolean isOrderable() {
		return false;
	}

	public int countExpressions() {
		return expressions.size();
	}

	public SqlExpression getExpression(int index) {
		return expressions.get(index);
	}
}
