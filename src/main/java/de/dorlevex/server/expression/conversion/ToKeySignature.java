/*
 * Declares TOKEY with one parameter of any type and creates ToKeyFunction instances. Values that
 * are not keys are not rejected here; the function turns them into null.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToKeySignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "TOKEY";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new ToKeyFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}
}
