/*
 * Binds the name DIMENSIONNAMES to DimensionNamesFunction, which create builds for a given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * DIMENSIONNAMES(): the names of the model's visible dimensions, in model order.
 */
public class DimensionNamesSignature extends SignatureImpl {

	public String getName() {
		return "DIMENSIONNAMES";
	}

	public Function create(Model model) {
		return new DimensionNamesFunction(model, this);
	}

	/**
	 * The empty array means DIMENSIONNAMES takes no arguments, since the names come from the model
	 * itself.
	 */
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {};
	}

}
