/*
 * Declares CORRELATION in the Math group with two number parameters and an open number type;
 * create returns a CorrelationFunction, whose calc reads only the first two parameters.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CorrelationSignature extends BasicMathSignature {

	public String getName() {
		return "CORRELATION";
	}

	@Override
	public Function create(Model model) {
		return new CorrelationFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_NUMBER;
	}

}
