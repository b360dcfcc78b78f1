/*
 * Declares RTRIM with one string parameter and creates an RTrimFunction bound to the given model
 * and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RTrimSignature extends BasicTextSignature {

	
	public RTrimSignature() {
		super();
	}

	public String getName() {
		return "RTRIM";
	}

	public Function create(Model model) {
		return new RTrimFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING
		};
	}

	
}
