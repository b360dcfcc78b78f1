/*
 * Keeps WHEN/THEN pairs in two parallel lists plus an optional ELSE and renders them in insertion
 * order. The table, column and aggregation walks go through one interleaved list of all
 * subexpressions, so every condition and value is visited. The type comes only from the THEN and
 * ELSE values, never from the conditions, and a case always counts as orderable.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CASE WHEN condition THEN value ... [ELSE value] END
 */
public class CaseExpression extends BasicExpressionImpl {
	private static long nextAlias = 0;
	/**
	 * Both lists grow only through addWhen, so they stay the same length and index n of one pairs
	 * with index n of the other.
	 */
	private List<SqlExpression> whenExpressions = new ArrayList<SqlExpression>();
	private List<SqlExpression> thenExpressions = new ArrayList<SqlExpression>();
	private SqlExpression elseExpression;
	private String alias;

	public CaseExpression() {
		this.alias = "CA" + (nextAlias++);
	}

	public void addWhen(SqlExpression when, SqlExpression then) {
		whenExpressions.add(when);
		thenExpressions.add(then);
	}

	public void setElseExpression(SqlExpression elseExpression) {
		this.elseExpression = elseExpression;
	}

	private List<SqlExpression> getSubExpressions() {
		List<SqlExpression> result = new ArrayList<SqlExpression>();
		// Gives when0, then0, when1, then1 and so on, with the ELSE last when it is set.
		for (int n = 0; n < whenExpressions.size(); n++) {
			result.add(whenExpressions.get(n));
			result.add(thenExpressions.get(n));
		}
		if (elseExpression != null)
			result.add(elseExpression);
		return result;
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression expression : getSubExpressions())
			expression.addTables(checked, tables, allTables);
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		for (SqlExpression expression : getSubExpressions())
			expression.addColumns(checked, columns);
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		if (useAlias)
			return alias;
		// With no pairs and no ELSE this renders as CASE END.
		StringBuffer sql = new StringBuffer("CASE");
		for (int n = 0; n < whenExpressions.size(); n++) {
			sql.append(" WHEN ").append(whenExpressions.get(n).getSql(qualified, false));
			sql.append(" THEN ").append(thenExpressions.get(n).getSql(qualified, false));
		}
		if (elseExpression != null)
			sql.append(" ELSE ").append(elseExpression.getSql(qualified, false));
		sql.append(" END");
		return sql.toString();
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The first known type of the THEN and ELSE values.
	 */
	public SqlType getType() {
		// Example: THEN values of type ANY and INTEGER with an ELSE of STRING give INTEGER, the
		// first type that is neither null nor ANY; all ANY or null gives ANY.
		List<SqlExpression> values = new ArrayList<SqlExpression>(thenExpressions);
		if (elseExpression != null)
			values.add(elseExpression);
		for (SqlExpression value : values) {
			SqlType type = value.getType();
			if (type != null && !type.equals(SqlType.ANY))
				return type;
		}
		return SqlType.ANY;
	}

	public boolean isAggregated() {
		for (SqlExpression expression : getSubExpressions()) {
			if (expression.isAggregated())
				return true;
		}
		return false;
	}

	@Override
	public boolean isOrderable() {
		return true;
	}
}
