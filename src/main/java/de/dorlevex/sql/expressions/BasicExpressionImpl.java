package de.dorlevex.sql.expressions;

import de.dorlevex.sql.repository.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Base of the sql expressions: the short forms of addTables/addColumns, the ordering used by
 * sorted sets and a toString giving the qualified sql.
 */
public abstract class BasicExpressionImpl implements SqlExpression {

	public void addTables(Collection<Table> tables) {
		addTables(tables, true);
	}

	public void addTables(Collection<Table> tables, boolean allTables) {
		addTables(newChecked(), tables, allTables);
	}

	public void addColumns(Collection<Table.Column> columns) {
		addColumns(newChecked(), columns);
	}

	private static Set<SqlExpression> newChecked() {
		return Collections.newSetFromMap(new IdentityHashMap<SqlExpression, Boolean>());
	}

	public SqlExpression getRealExpression() {
		return this;
	}

	public boolean isInstanceOf(Class<?> clazz) {
		return clazz.isInstance(getRealExpression());
	}

	public abstract boolean isOrderable();

	/**
	 * Orders by class name, then by the sql text; expressions giving the same sql compare as equal.
	 */
	public int compareTo(SqlExpression o) {
		if (o == this)
			return 0;
		int result = getRealExpression().getClass().getName().compareTo(o.getRealExpression().getClass().getName());
		if (result != 0)
			return result;
		return toString().compareTo(o.toString());
	}

	/**
	 * The qualified sql of this expression.
	 */
	@Override
	public String toString() {
		try {
			return getSql(true, false);
		} catch (Exception e) {
			return getClass().getSimpleName() + "(" + e.getMessage() + ")";
		}
	}
}
