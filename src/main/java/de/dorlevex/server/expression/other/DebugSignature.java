package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * DEBUG( <expression> ): logs the values of the expression at debug level and returns them unchanged.
 */
public class DebugSignature extends SignatureImpl {

	public String getName() {
		return "DEBUG";
	}

	public Function create(Model model) {
		return new DebugFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}

}
