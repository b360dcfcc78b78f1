/*
 * Declares ISCHILDOF with two fixed key parameters and any number of further key parameters, each
 * forming one more collection the tested key must be a child of.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IsChildOfSignature extends SignatureImpl {

	@Override
	public String getName() {
		return "ISCHILDOF";
	}

	@Override
	public Function create(Model model) {
		return new IsChildOfFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_KEY;
	}

}
