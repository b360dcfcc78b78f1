/*
 * Registers NUMBER_RANGE with three numeric parameters, MIN, MAX and STEP, and creates a
 * NumberRangeFunction bound to the model for each use.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NumberRangeSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "NUMBER_RANGE";
	}

	@Override
	public Function create(Model model) {
		return new NumberRangeFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}

	@Override
	public Object[] getDefaultValues() {
		// Only STEP has a default, 1, so NUMBER_RANGE(1, 4) yields 1, 2 and 3.
		return new Object[] { null, null, new Long(1) };
	}
}
