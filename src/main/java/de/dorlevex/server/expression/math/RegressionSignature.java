/*
 * Registers REGRESSION with four parameters: the measure, the source keys to fit, the target keys
 * to predict, and an integer bound. It creates a RegressionFunction for each use.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RegressionSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "REGRESSION";
	}

	@Override
	public Function create(Model model) {
		return new RegressionFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_KEY, Expression.TYPE_KEY, Expression.TYPE_INTEGER };
	}

	@Override
	public Object[] getDefaultValues() {
		// The bound defaults to 0, so unless one is given the fitted line is not shifted.
		return new Object[] { null, null, null, new Integer(0) };
	}
}
