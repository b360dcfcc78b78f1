/*
 * Declares the REDTOGREEN function with three double parameters, in order the value, the minimum
 * and the maximum, and builds a RedToGreenFunction for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RedToGreenSignature extends SignatureImpl {

	public String getName() {
		return "REDTOGREEN";
	}

	public Function create(Model model) {
		return new RedToGreenFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
										Expression.TYPE_DOUBLE,
										Expression.TYPE_DOUBLE,
										Expression.TYPE_DOUBLE
									};
	}

}
