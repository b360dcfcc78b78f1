/*
 * Declares the MAXKEY function, which takes a key expression and a value expression and is built
 * as a MaxKeyFunction for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MaxKeySignature extends SignatureImpl {

	public String getName() {
		return "MAXKEY";
	}

	public Function create(Model model) {
		return new MaxKeyFunction(model, this);
	}

	/**
	 * Order matters: the value expression at index 1 is evaluated once per key from index 0.
	 */
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
										Expression.TYPE_KEY,
										Expression.TYPE_VALUE
									};
	}

}
