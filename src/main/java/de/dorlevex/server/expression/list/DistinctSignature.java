/*
 * Declares DISTINCT, which takes one parameter of any type. DistinctFunction gives the result that
 * parameter's type.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DistinctSignature extends BasicListSignature {

	public String getName() {
		return "DISTINCT";
	}

	public Function create(Model model) {
		return new DistinctFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}

}
