package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * ERROR( <message> ): fails the evaluation with the message; CATCH can take it up.
 */
public class ErrorSignature extends SignatureImpl {

	public String getName() {
		return "ERROR";
	}

	public Function create(Model model) {
		return new ErrorFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_STRING };
	}

}
