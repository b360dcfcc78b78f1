/*
 * Represents the SQL NULL literal: it renders as NULL whatever the qualified and alias flags,
 * reports type ANY, and contributes no tables or columns, so it can stand as an operand without
 * affecting what tables a query needs.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

public class NullExpression extends BasicExpressionImpl {
	public NullExpression() {		
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		// we don't have tables
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		// we don't have columns
	}

	public String getSql(boolean qualified, boolean useAlias) {
		return "NULL";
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
