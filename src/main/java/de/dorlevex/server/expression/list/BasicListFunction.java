/*
 * Base class for list functions whose result counts as constant exactly when all of their
 * parameters are constant. Subclasses cannot override that rule.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public abstract class BasicListFunction extends FunctionImpl {

	public BasicListFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public final boolean isConstant() {
		return allParametersAreConstant();
	}

}
