/*
 * Declares DEVIATION in the Math group with two number parameters, the base first and the compared
 * value second; create returns a DeviationFunction bound to this signature.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DeviationSignature extends BasicMathSignature {

	public DeviationSignature() {
		super();
	}

	@Override
	public String getName() {
		return "DEVIATION";
	}

	@Override
	public Function create(Model model) {
		return new DeviationFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}

}
