/*
 * Declares DURATIONTOSTRING with one double-typed parameter and creates DurationToStringFunction
 * instances.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DurationToStringSignature extends BasicConversionSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "DURATIONTOSTRING";
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new DurationToStringFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_DOUBLE };
	}

	// --------------------------------------------------------------------------
	@Override
	public Object[] getDefaultValues() {
		// The one-element array holds null as the default for the duration parameter.
		return new Object[1];
	}
}
