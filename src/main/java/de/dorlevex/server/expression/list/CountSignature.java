/*
 * Declares COUNT, which takes exactly one parameter of any type and counts its values. create
 * builds a CountFunction bound to the model.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CountSignature extends BasicListSignature {

	public String getName() {
		return "COUNT";
	}

	public Function create(Model model) {
		return new CountFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}

}
