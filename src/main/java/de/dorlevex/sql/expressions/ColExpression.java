/*
 * Wraps a repository column and renders it as bracketed table and column names or, for a virtual
 * column, as the SQL of the column's own expression. The table and column walks and the
 * aggregation check follow the same split: a real column contributes itself and its table, a
 * virtual one delegates to its expression. Equality and hash use only the column, while the other
 * expression classes compare by identity.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * A column of a table. Qualified, it is written with the table name, which SelectGenerator uses
 * as the table alias. A virtual column (table-expression) is written as its expression.
 */
public class ColExpression extends BasicExpressionImpl {
	private static long nextAlias = 0;
	private Table.Column column;
	private String alias;

	public ColExpression(Table.Column column) {
		this.column = column;
		this.alias = "CE" + (nextAlias++);
	}

	public Table.Column getColumn() {
		return column;
	}

	/**
	 * A virtual column gives the tables of its expression, and with allTables also its extra used
	 * tables.
	 */
	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		if (checked.contains(this))
			return;
		checked.add(this);

		// A real column adds its own table and stops; only virtual columns look further.
		if (!column.isVirtual()) {
			tables.add(column.getTable());
			return;
		}
		column.getExpression().addTables(checked, tables, allTables);
		// Null entries in the used tables are skipped.
		if (allTables && column.getUsedTables() != null) {
			for (Table table : column.getUsedTables()) {
				if (table != null)
					tables.add(table);
			}
		}
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		if (column.isVirtual()) {
			column.getExpression().addColumns(checked, columns);
		} else {
			columns.add(column);
		}
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		if (useAlias)
			return alias;

		if (column.isVirtual()) {
			SqlExpression expression = column.getExpression();
			String sql = expression.getSql(qualified, false);
			// An operator expression is bracketed so that a virtual a + b used inside x * col
			// renders as x * ( a + b ) and keeps its precedence.
			if (expression.isInstanceOf(BinaryOperatorExpression.class))
				return "( " + sql + " )";
			return sql;
		}

		Database database = column.getTable().getDatabase();
		StringBuffer sql = new StringBuffer();
		// Each bracket the database returns as null is left out, so with no brackets at all a
		// qualified column renders as T.C.
		if (qualified) {
			String tableStart = database.getTableStartBracket();
			String tableEnd = database.getTableEndBracket();
			if (tableStart != null)
				sql.append(tableStart);
			sql.append(column.getTable().getName());
			if (tableEnd != null)
				sql.append(tableEnd);
			sql.append('.');
		}
		String columnStart = database.getColumnStartBracket();
		String columnEnd = database.getColumnEndBracket();
		if (columnStart != null)
			sql.append(columnStart);
		sql.append(column.getSql());
		if (columnEnd != null)
			sql.append(columnEnd);
		return sql.toString();
	}

	public String getAlias() {
		return alias;
	}

	public SqlType getType() {
		return column.getType();
	}

	public boolean isAggregated() {
		if (column.isVirtual())
			return column.getExpression().isAggregated();
		return false;
	}

	@Override
	public boolean isOrderable() {
		return true;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ColExpression))
			return false;
		// Two instances on the same column are equal even with different aliases, so sets and maps
		// treat them as one.
		return column.equals(((ColExpression) other).column);
	}

	@Override
	public int hashCode() {
		return column.hashCode();
	}
}
