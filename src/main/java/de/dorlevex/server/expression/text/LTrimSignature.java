/*
 * Declares LTRIM with one string parameter and creates an LTrimFunction for the given model and
 * this signature; the group comes from BasicTextSignature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LTrimSignature extends BasicTextSignature {

	
	public LTrimSignature() {
		super();
	}

	public String getName() {
		return "LTRIM";
	}

	public Function create(Model model) {
		return new LTrimFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING
		};
	}

	
}
