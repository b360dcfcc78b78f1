/*
 * Renders as a bare star whatever the flags, adds nothing to the table and column walks, reports
 * type ANY and counts as neither aggregated nor orderable, so a binary expression with a star
 * operand takes orderability from its other side.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * The '*' of COUNT(*) or SELECT *.
 */
public class AsterixExpression extends BasicExpressionImpl {
	public AsterixExpression() {
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		// we don't have tables
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		// we don't have columns
	}

	public String getSql(boolean qualified, boolean useAlias) {
		return "*";
	}

	public String getAlias() {
		return null;
	}

	public SqlType getType() {
		return SqlType.ANY;
	}

	public boolean isAggregated() {
		return false;
	}

	@Override
	public boolean isOrderable() {
		return false;
	}
}
