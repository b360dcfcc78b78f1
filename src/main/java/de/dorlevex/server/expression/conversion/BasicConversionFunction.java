/*
 * Base for the conversion functions: a conversion counts as constant exactly when all of its
 * parameters are constant. Subclasses can override this, as ToKeyFunction does.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public abstract class BasicConversionFunction extends FunctionImpl {

	// --------------------------------------------------------------------------
	public BasicConversionFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public boolean isConstant() {
		return allParametersAreConstant();
	}
}
