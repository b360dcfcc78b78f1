/*
 * Declares LEFT with a string parameter and an integer count parameter, and creates a LeftFunction
 * bound to the given model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LeftSignature extends BasicTextSignature {

	public LeftSignature() {
		super();
	}

	public String getName() {
		return "LEFT";
	}

	public Function create(Model model) {
		return new LeftFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING,
			Expression.TYPE_INTEGER
		};
	}

	
}
