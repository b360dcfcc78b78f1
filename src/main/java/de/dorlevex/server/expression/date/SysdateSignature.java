/*
 * Declares SYSDATE with an empty parameter list and creates a SysdateFunction for the given model.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SysdateSignature extends BasicDateSignature {

	public String getName() {
		return "SYSDATE";
	}

	public Function create(Model model) {
		return new SysdateFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {};
	}
}
