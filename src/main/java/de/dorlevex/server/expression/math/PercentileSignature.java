/*
 * Registers PERCENTILE with two numeric parameters and creates a PercentileFunction for each use.
 * The order matches how that function reads them: index 0 holds the data values and index 1 the
 * percentage.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PercentileSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "PERCENTILE";
	}

	@Override
	public Function create(Model model) {
		return new PercentileFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}
}
