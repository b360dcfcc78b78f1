/*
 * Declares the BEAUTIFY function with a single string parameter, grouped under Text through its
 * base class, and creates a BeautifyFunction for the given model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class BeautifySignature extends BasicTextSignature {

	
	public BeautifySignature() {
		super();
	}

	public String getName() {
		return "BEAUTIFY";
	}

	public Function create(Model model) {
		return new BeautifyFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING
		};
	}

	
}
