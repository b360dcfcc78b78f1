/*
 * Declares the ZERO expression function with one number-typed parameter, and builds a ZeroFunction
 * bound to the supplied model and this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ZeroSignature extends SignatureImpl {

	
	public ZeroSignature() {
		super();
	}

	public String getName() {
		return "ZERO";
	}

	public Function create(Model model) {
		return new ZeroFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_NUMBER
		};
	}
	
}
