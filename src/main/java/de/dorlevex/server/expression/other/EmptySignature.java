package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * EMPTY(): no value at all, unlike NULL, which is one null value.
 */
public class EmptySignature extends SignatureImpl {

	public String getName() {
		return "EMPTY";
	}

	public Function create(Model model) {
		return new EmptyFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {};
	}

}
