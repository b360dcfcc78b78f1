/*
 * Registers ROUND with a number and an integer digit count, and creates a RoundFunction for each
 * use.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RoundSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "ROUND";
	}

	@Override
	public Function create(Model model) {
		return new RoundFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_INTEGER };
	}

	@Override
	public Object[] getDefaultValues() {
		// The digit count defaults to 0, so ROUND(x) rounds to a whole number returned as a Long.
		return new Object[] { null, new Long(0) };
	}
}
