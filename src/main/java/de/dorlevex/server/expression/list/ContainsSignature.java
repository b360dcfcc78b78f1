/*
 * Declares CONTAINS with two parameters of any type: the values to search, then the elements that
 * must all appear among them.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ContainsSignature extends BasicListSignature {

	public String getName() {
		return "CONTAINS";
	}

	public Function create(Model model) {
		return new ContainsFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
	}

}
