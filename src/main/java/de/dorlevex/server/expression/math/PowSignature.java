/*
 * Registers POW with two numeric parameters, the base first and the exponent second. It creates a
 * PowFunction for each use and reports ^ as its operator symbol.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PowSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "POW";
	}

	@Override
	public Function create(Model model) {
		return new PowFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}

	@Override
	public String getOperator() {
		return "^";
	}
}
