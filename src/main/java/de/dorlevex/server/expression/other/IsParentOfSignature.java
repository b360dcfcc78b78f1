/*
 * Declares ISPARENTOF with two key parameters, parent candidate first and child candidate second,
 * and creates IsParentOfFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IsParentOfSignature extends SignatureImpl {

	@Override
	public String getName() {
		return "ISPARENTOF";
	}

	@Override
	public Function create(Model model) {
		return new IsParentOfFunction(model, this);
	}
	
	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

}
