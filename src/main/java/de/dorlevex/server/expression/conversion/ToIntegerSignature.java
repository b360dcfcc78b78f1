/*
 * Declares TOINTEGER with one parameter of any type and creates ToIntegerFunction instances; the
 * conversion rules live in the function's iterator.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToIntegerSignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "TOINTEGER";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new ToIntegerFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		// FIXME: Passys Parameterypen
		return new ExpressionType[] { Expression.TYPE_ANY };
	}
}
