/*
 * Declares TODATE with a value of any type plus a string format mask, and creates ToDateFunction
 * instances.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToDateSignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "TODATE";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new ToDateFunction(model, this);
	}

	// --------------------------------------------------------------------------
	// TODO Parameter 1 (Format) optional anbieten
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_STRING };
	}

	// --------------------------------------------------------------------------
	@Override
	public Object[] getDefaultValues() {
		// The mask defaults to "~DEFAULT~", which ToDateFunction reads as the session locale's
		// short date style. The value has no default.
		return new Object[] { null, "~DEFAULT~" };
	}
}
