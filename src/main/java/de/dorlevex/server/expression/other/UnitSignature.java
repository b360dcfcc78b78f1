/*
 * Describes the UNIT expression function: its name, a single parameter of key type, and a factory
 * that builds a UnitFunction tied to the given model and this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class UnitSignature extends SignatureImpl {

	
	public UnitSignature() {
		super();
	}

	public String getName() {
		return "UNIT";
	}

	public Function create(Model model) {
		return new UnitFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_KEY
		};
	}
	
}
