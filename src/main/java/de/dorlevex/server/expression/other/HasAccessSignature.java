/*
 * Declares HASACCESS with a key parameter and a boolean write flag, and creates a
 * HasAccessFunction for a model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasAccessSignature extends SignatureImpl {

	@Override
	public String getName() {
		return "HASACCESS";
	}

	@Override
	public Function create(Model model) {
		return new HasAccessFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_BOOLEAN };
	}

	@Override
	public Object[] getDefaultValues() {
		return new Object[] { null, false };
	}

}
