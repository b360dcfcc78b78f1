/*
 * Base for the date functions that reports a call as constant only when every one of its
 * parameters is constant.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

abstract class BasicDateFunction extends FunctionImpl {

	public BasicDateFunction(Model model, Signature signature) {
		super(model, signature);
	}
	
	public boolean isConstant() {
		return allParametersAreConstant();
	}
}
