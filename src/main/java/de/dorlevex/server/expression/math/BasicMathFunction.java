/*
 * Base for math functions: a function counts as constant exactly when all its parameters are
 * constant, and the final modifier keeps subclasses from changing that rule.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

abstract class BasicMathFunction extends FunctionImpl {

	// ================================================================================================

	public BasicMathFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public final boolean isConstant() {
		return allParametersAreConstant();
	}

}
