/*
 * Declares TOSTRING with a value of any type and a string format mask, and creates
 * ToStringFunction instances.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToStringSignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "TOSTRING";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new ToStringFunction(model, this);
	}

	// --------------------------------------------------------------------------
	// TODO: Hex-Konvertierung unterstützen
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_STRING };
	}

	// --------------------------------------------------------------------------
	@Override
	public Object[] getDefaultValues() {
		// "~DEFAULT~" tells ToStringFunction to skip the mask; a null mask instead makes the
		// result null.
		return new Object[] { null, "~DEFAULT~" };
	}
}
