/*
 * Registers SPLINE with the measure, the source keys and the target keys, and creates a
 * SplineFunction for each use.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SplineSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "SPLINE";
	}

	@Override
	public Function create(Model model) {
		return new SplineFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return null;
	}
}
