/*
 * Declares HASPOSITION with one fixed key parameter followed by any number of integer parameters
 * holding the positions to test against, and creates HasPositionFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasPositionSignature extends SignatureImpl {

	@Override
	public String getName() {
		return "HASPOSITION";
	}

	@Override
	public Function create(Model model) {
		return new HasPositionFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_INTEGER;
	}

}
