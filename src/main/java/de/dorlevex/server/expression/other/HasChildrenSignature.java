/*
 * Declares HASCHILDREN with a single key parameter and creates a HasChildrenFunction that tests
 * each key for children.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasChildrenSignature extends SignatureImpl {

	@Override
	public String getName() {
		return "HASCHILDREN";
	}

	@Override
	public Function create(Model model) {
		return new HasChildrenFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
