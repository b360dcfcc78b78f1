/*
 * Declares the MESSAGE function with a single string parameter and builds a MessageFunction for
 * the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MessageSignature extends SignatureImpl {

	public String getName() {
		return "MESSAGE";
	}

	public Function create(Model model) {
		return new MessageFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
										Expression.TYPE_STRING
									};
	}

}
