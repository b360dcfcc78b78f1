/*
 * Declares ENDSWITH with two string parameters, the texts and the suffixes, and creates an
 * EndsWithFunction tied to the model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class EndsWithSignature extends BasicTextSignature {

	
	public EndsWithSignature() {
		super();
	}

	public String getName() {
		return "ENDSWITH";
	}

	public Function create(Model model) {
		return new EndsWithFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING,
			Expression.TYPE_STRING
		};
	}
	
	
}
