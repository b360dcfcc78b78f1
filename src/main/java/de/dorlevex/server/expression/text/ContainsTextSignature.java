/*
 * Declares CONTAINSTEXT with two string parameters, the texts and the search strings, and creates
 * a ContainsTextFunction bound to the model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ContainsTextSignature extends BasicTextSignature {

	
	public ContainsTextSignature() {
		super();
	}

	public String getName() {
		return "CONTAINSTEXT";
	}

	public Function create(Model model) {
		return new ContainsTextFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING,
			Expression.TYPE_STRING
		};
	}
	
}
