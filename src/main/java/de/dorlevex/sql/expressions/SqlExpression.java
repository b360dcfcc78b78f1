package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * A sql value expression i.e. a constant or a column.
 *
 */
public interface SqlExpression extends Comparable<SqlExpression> {
    /**
	 * Collects all sql tables used in this expression recursively.
	 */
	public abstract void addTables(Collection<Table> tables);

	/**
	 * Collects all sql tables used in this expression recursively.
	 */
	public abstract void addTables(Collection<Table> tables, boolean allTables);

	/**
	 * Collects all sql tables used in this expression recursively.
	 */
	public abstract void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables);

	/**
	 * Collects all columns used in this expression recursively.
	 */
	public abstract void addColumns(Collection<Table.Column> columns);

	/**
	 * Collects all columns used in this expression recursively.
	 */
	public abstract void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns);
	
	/**
	 * Returns the sql syntax for this expression. 
	 * @param qualified If true, the column names are full qualified with the table name, e.g. dim0.Name
	 * @param showAlias If true, the expression is converted to a shorter sql without the real expression code for nicer debugging
	 * @return the sql of this expression
	 * @throws IOlapSQLException if the sql can't be created
	 */
	public abstract String getSql(boolean qualified, boolean showAlias) throws IOlapSQLException;

	/**
	 * Returns the alias used.
	 * @return the alias, or null if none is available.
	 */
	public abstract String getAlias();
	
	/**
	 * Returns the data type of this expression expression or null if not possible.
	 */
	public abstract SqlType getType();

	/**
	 * Returns true if the expression is an ordered column, an ordered const or a aggregation function: SUM(), MAX, MIN, ..."
	 */
	public abstract boolean isOrderable();

	/**
	 * Returns true if the expression is an aggregation function: SUM(), MAX, MIN, ..."
	 */
	public abstract boolean isAggregated();

	/**
	 * Returns the real expression effected for this expression: If this is already the real expression this returns a reference to the current object
	 */
	public abstract SqlExpression getRealExpression();

	public boolean isInstanceOf(Class<?> clazz);

	/**
	 * Operator codes passed to BinaryOperatorExpression, e.g. WhereFactory uses AND, OR and IS.
	 * Values are distinct from 1 to 18; changing one changes the meaning of every stored code.
	 */
	public final static int OPERATOR_ADD = 1;
	public final static int OPERATOR_SUB = 2;
	public final static int OPERATOR_MUL = 3;
	public final static int OPERATOR_DIV = 4;
	public final static int OPERATOR_CONCAT = 5;
	public final static int OPERATOR_LESS = 6;
	public final static int OPERATOR_LESS_OR_EQUAL = 7;
	public final static int OPERATOR_EQUAL = 8;
	public final static int OPERATOR_UNEQUAL = 9;
	public final static int OPERATOR_GREATER = 10;
	public final static int OPERATOR_GREATER_OR_EQUAL = 11;
	/**
	 * IS is paired with a NullExpression in WhereFactory to build "IS NULL" tests.
	 */
	public final static int OPERATOR_IS = 12;
	public final static int OPERATOR_IS_NOT = 13;
	/**
	 * AND and OR join conditions in WhereFactory, which brackets both operands first.
	 */
	public final static int OPERATOR_AND = 14;
	public final static int OPERATOR_OR = 15;
	public final static int OPERATOR_IN = 16;
	public final static int OPERATOR_LIKE = 17;
	public final static int OPERATOR_BETWEEN = 18;
}
