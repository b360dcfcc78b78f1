/*
 * Declares MATCH, also written as the infix operator ? with priority 1, taking a value parameter
 * of any type and a boolean condition; create builds a MatchFunction.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Returns the values of the first parameter for which the boolean condition
 * holds.
 */
public class MatchSignature extends BasicKeySignature {
	public String getName() {
		return "MATCH";
	}

	@Override
	public String getOperator() {
		return "?";
	}

	@Override
	public int getOperatorPriority() {
		return 1;
	}

	public Function create(Model model) {
		return new MatchFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		// Since the first parameter accepts any type, MATCH can filter plain values as well as
		// keys.
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_BOOLEAN };
	}
}
