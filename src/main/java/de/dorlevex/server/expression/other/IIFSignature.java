/*
 * Declares IIF in the Boolean group with a boolean condition and two branches of any type, and
 * creates IIFFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IIFSignature extends SignatureImpl {

	@Override
	public String getGroup() {
		return "Boolean";
	}

	@Override
	public String getName() {
		return "IIF";
	}

	@Override
	public Function create(Model model) {
		return new IIFFunction(model, this);
	}
	
	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_ANY };
	}


}
