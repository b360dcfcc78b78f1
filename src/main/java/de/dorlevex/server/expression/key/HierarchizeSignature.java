/*
 * Registers HIERARCHIZE with no fixed parameters and an open list of key parameters; create builds
 * a HierarchizeFunction.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Function to hierarchize keys.
 */
public class HierarchizeSignature extends BasicKeySignature {
	public String getName() {
		return "HIERARCHIZE";
	}

	public Function create(Model model) {
		return new HierarchizeFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		// With no fixed parameters, every argument is checked against the open key type below.
		return new ExpressionType[0];
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_KEY;
	}
}
