/*
 * Combines condition expressions into AND, OR, NOT and IS NULL trees, treating null as an absent
 * condition. AND and OR return the other operand when one side is null and null when both are, so
 * conditions can be folded one at a time starting from null. Operands are bracketed first so the
 * generated SQL keeps the intended grouping regardless of the operators inside them.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;

public class WhereFactory {
	private SQLRepository _repository;
	
	public WhereFactory(SQLRepository repository) {
		_repository = repository;
	}

	public SqlExpression createAnd(SqlExpression left, SqlExpression right) throws IOlapSQLException {
		if (left == null && right != null) {
			return right;
		} else if (left != null && right == null) {
			return left;
		} else if (left == null && right == null) {
			return null;
		} else {
			left = createBracket(left);
			right = createBracket(right);
			return new BinaryOperatorExpression(_repository, left, SqlExpression.OPERATOR_AND, right);
		}
	}
	
	public SqlExpression createOr(SqlExpression left, SqlExpression right) throws IOlapSQLException {
		if (left == null && right != null) {
			return right;
		} else if (left != null && right == null) {
			return left;
		} else if (left == null && right == null) {
			return null;
		} else {
			left = createBracket(left);
			right = createBracket(right);
			return new BinaryOperatorExpression(_repository, left, SqlExpression.OPERATOR_OR, right);
		}
	}
	
	/**
	 * NOT is built as a bracketed function, so its operand renders as "NOT( x )" without a
	 * separate bracket expression.
	 */
	public SqlExpression createNot(SqlExpression sub) {
		if (sub == null) {
			return null;
		}

		FunctionExpression not = new FunctionExpression("NOT", true, false, SqlType.BOOLEAN);
		not.addSubExpression(sub);
		return not;
	}
	
	public SqlExpression createIsNull(SqlExpression expression) throws IOlapSQLException {
		if (expression == null) {
			return null;
		}

		expression = createBracket(expression);
		// The operand is bracketed so that IS NULL applies to the whole expression rather than its
		// last term.
		return new BinaryOperatorExpression(_repository, expression, SqlExpression.OPERATOR_IS, new NullExpression());
	}
	
	public SqlExpression createBracket(SqlExpression expression) throws IOlapSQLException {
		if (expression == null) {
			return null;
		}

		// Function expressions and existing brackets are returned unwrapped, so repeated calls add
		// at most one level of brackets.
		if (expression instanceof BracketExpression || expression instanceof FunctionExpression) {
			return expression;
		}			
		
		return new BracketExpression(expression);
	}

}
