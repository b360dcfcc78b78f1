/*
 * Declares ABS in the Math group with one number parameter; create returns an AbsFunction bound to
 * this signature, whose result type follows that parameter.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AbsSignature extends BasicMathSignature {

	public AbsSignature() {
		super();
	}

	@Override
	public String getName() {
		return "ABS";
	}

	@Override
	public Function create(Model model) {
		return new AbsFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER };
	}

}
