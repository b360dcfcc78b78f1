/*
 * Applies one operator code to two operand expressions and builds the SQL from the repository's
 * operator text and the database's IN settings. The table and column walks recurse into both
 * operands and share one checked set, so each node is entered once per walk. The result type
 * follows the operator: arithmetic gives DOUBLE, INTEGER or an operand type, concatenation gives
 * STRING and every other code BOOLEAN. Aggregation and orderability hold if either operand has
 * them.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.util.Collection;

/**
 * left operator right, with the operator codes of {@link SqlExpression}. IN takes a list on the
 * right (split into several ORed IN-lists above the database's maximal IN count, or written with
 * the single IN operator for one value), BETWEEN a list of two bounds. Any other operator with a
 * list on the right is applied to each element: ORed, for &lt;&gt; ANDed.
 */
public class BinaryOperatorExpression extends BasicExpressionImpl {
	/**
	 * Counter shared by all instances; each constructor call takes the next number, so aliases run
	 * BE0, BE1 and so on in creation order.
	 */
	private static long nextAlias = 0;
	private SQLRepository repository;
	private SqlExpression left;
	private int operator;
	private SqlExpression right;
	private String alias;

	public BinaryOperatorExpression(SQLRepository repository, SqlExpression left, int operator, SqlExpression right) {
		this.repository = repository;
		this.left = left;
		this.operator = operator;
		this.right = right;
		this.alias = "BE" + (nextAlias++);
	}

	public SqlExpression getLeftExpression() {
		return left;
	}

	public SqlExpression getRightExpression() {
		return right;
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		// The checked set compares by identity, so a node reached through several parents in one
		// walk adds its tables only once.
		if (checked.contains(this))
			return;
		checked.add(this);

		left.addTables(checked, tables, allTables);
		right.addTables(checked, tables, allTables);
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		if (checked.contains(this))
			return;
		checked.add(this);

		left.addColumns(checked, columns);
		right.addColumns(checked, columns);
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		// With useAlias only the generated alias is written; operands are always rendered with
		// useAlias false, so aliases never nest.
		if (useAlias)
			return alias;

		String leftSql = left.getSql(qualified, false);
		// A code the repository cannot map gives null and aborts the SQL with an exception.
		String operatorText = repository.getOperatorText(operator);
		if (operatorText == null)
			throw new IOlapSQLException("Invalid operator " + operator);

		ListExpression list = null;
		// isInstanceOf tests the real expression, so a wrapper whose real expression is a list is
		// also handled as a list.
		if (right.isInstanceOf(ListExpression.class))
			list = (ListExpression) right.getRealExpression();

		if (operator == OPERATOR_BETWEEN) {
			if (list == null || list.countExpressions() != 2)
				throw new IOlapSQLException("BETWEEN needs two bounds");
			return leftSql + " BETWEEN " + list.getExpression(0).getSql(qualified, false) + " AND "
					+ list.getExpression(1).getSql(qualified, false);
		}

		if (operator == OPERATOR_IN) {
			if (list == null)
				return leftSql + " IN ( " + right.getSql(qualified, false) + " )";
			int count = list.countExpressions();
			if (count == 0)
				throw new IOlapSQLException("Empty list after IN");
			String singleInOperator = repository.getDatabase().getSingleInOperator();
			if (count == 1 && singleInOperator != null)
				return leftSql + " " + singleInOperator + " " + list.getExpression(0).getSql(qualified, false);
			// A maximum of zero or less means no limit, so the whole list goes into one IN.
			int maxIn = repository.getDatabase().getMaxINCount();
			if (maxIn <= 0 || count <= maxIn)
				return leftSql + " IN " + list.getSql(qualified, false);
			// Example with maxIn 2 and the list 1, 2, 3: the loop runs for start 0 and 2 and gives
			// ( x IN ( 1, 2 ) OR x IN ( 3 ) ).
			StringBuffer sql = new StringBuffer("( ");
			for (int start = 0; start < count; start += maxIn) {
				if (start > 0)
					sql.append(" OR ");
				sql.append(leftSql).append(" IN ( ");
				for (int n = start; n < Math.min(count, start + maxIn); n++) {
					if (n > start)
						sql.append(", ");
					sql.append(list.getExpression(n).getSql(qualified, false));
				}
				sql.append(" )");
			}
			sql.append(" )");
			return sql.toString();
		}

		// With operator text = and the list 1, 2 this gives ( x = 1 OR x = 2 ); the unequal
		// operator joins with AND, so the value must differ from every element.
		if (list != null) {
			if (list.countExpressions() == 0)
				throw new IOlapSQLException("Empty list after " + operatorText);
			if (list.countExpressions() == 1)
				return leftSql + " " + operatorText + " " + list.getExpression(0).getSql(qualified, false);
			String join = operator == OPERATOR_UNEQUAL ? " AND " : " OR ";
			StringBuffer sql = new StringBuffer("( ");
			for (int n = 0; n < list.countExpressions(); n++) {
				if (n > 0)
					sql.append(join);
				sql.append(leftSql).append(" ").append(operatorText).append(" ").append(list.getExpression(n).getSql(qualified, false));
			}
			sql.append(" )");
			return sql.toString();
		}

		return leftSql + " " + operatorText + " " + right.getSql(qualified, false);
	}

	public String getAlias() {
		return alias;
	}

	public SqlType getType() {
		switch (operator) {
		case OPERATOR_ADD:
		case OPERATOR_SUB:
		case OPERATOR_MUL:
		case OPERATOR_DIV:
			SqlType leftType = left.getType();
			SqlType rightType = right.getType();
			// DOUBLE on either side wins and INTEGER needs both sides; otherwise the left type is
			// taken unless it is null or ANY, so INTEGER with ANY gives INTEGER and ANY with
			// STRING gives STRING.
			if (isType(leftType, SqlType.DOUBLE) || isType(rightType, SqlType.DOUBLE))
				return SqlType.DOUBLE;
			if (isType(leftType, SqlType.INTEGER) && isType(rightType, SqlType.INTEGER))
				return SqlType.INTEGER;
			if (leftType != null && !isType(leftType, SqlType.ANY))
				return leftType;
			return rightType;
		case OPERATOR_CONCAT:
			return SqlType.STRING;
		default:
			return SqlType.BOOLEAN;
		}
	}

	private static boolean isType(SqlType type, SqlType expected) {
		// SqlType.equals does not accept null
		return type != null && type.equals(expected);
	}

	public boolean isAggregated() {
		return left.isAggregated() || right.isAggregated();
	}

	@Override
	public boolean isOrderable() {
		return left.isOrderable() || right.isOrderable();
	}
}
