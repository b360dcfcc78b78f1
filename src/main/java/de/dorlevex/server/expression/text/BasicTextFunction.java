/*
 * Base class for the text functions: each reports a string return type by default, and constancy
 * is fixed as "all parameters are constant". That method is final, so no subclass can redefine it,
 * while boolean-returning subclasses still override calcReturnType.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

abstract class BasicTextFunction extends FunctionImpl {

	public BasicTextFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	public final boolean isConstant() {
		return allParametersAreConstant();
	}

}
