/*
 * Registers SQRT with one numeric parameter and creates a SqrtFunction for each use.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SqrtSignature extends BasicMathSignature {
	@Override
	public String getName() {
		return "SQRT";
	}

	@Override
	public Function create(Model model) {
		return new SqrtFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER };
	}
}
