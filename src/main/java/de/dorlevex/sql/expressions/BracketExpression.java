/*
 * Wraps one inner expression in brackets under its own BR alias. The table and column walks mark
 * this node in the checked set before passing on, and type, aggregation and orderability come
 * straight from the inner expression.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * An expression in brackets: ( expression ).
 */
public class BracketExpression extends BasicExpressionImpl {
	/**
	 * Counter shared by all instances; aliases run BR0, BR1 and so on in creation order.
	 */
	private static long nextAlias = 0;
	private SqlExpression expression;
	private String alias;

	public BracketExpression(SqlExpression expression) {
		this.expression = expression;
		this.alias = "BR" + (nextAlias++);
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		if (checked.contains(this))
			return;
		checked.add(this);

		expression.addTables(checked, tables, allTables);
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		expression.addColumns(checked, columns);
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		if (useAlias)
			return alias;
		return "( " + expression.getSql(qualified, false) + " )";
	}

	public String getAlias() {
		return alias;
	}

	public SqlType getType() {
		return expression.getType();
	}

	public boolean isAggregated() {
		return expression.isAggregated();
	}

	@Override
	public boolean isOrderable() {
		return expression.isOrderable();
	}
}
