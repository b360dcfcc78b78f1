/*
 * Declares TONUMBER with one parameter of any type and creates ToNumberFunction instances; the
 * conversion rules live in the function's iterator.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToNumberSignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "TONUMBER";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new ToNumberFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		// FIXME: Passys Parameterypen
		return new ExpressionType[] { Expression.TYPE_ANY };
	}
}
