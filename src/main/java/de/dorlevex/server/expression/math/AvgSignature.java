/*
 * Declares AVG in the Math group with one value parameter plus an open value parameter type,
 * matching calc's loop over every parameter; create returns an AvgFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AvgSignature extends BasicMathSignature {

	public AvgSignature() {
		super();
	}

	@Override
	public String getName() {
		return "AVG";
	}

	@Override
	public Function create(Model model) {
		return new AvgFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_VALUE };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_VALUE;
	}

}
