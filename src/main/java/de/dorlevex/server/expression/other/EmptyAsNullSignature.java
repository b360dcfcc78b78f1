package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * EMPTYASNULL( <expression> ): the values of the expression, or one NULL when it yields none.
 */
public class EmptyAsNullSignature extends SignatureImpl {

	public String getName() {
		return "EMPTYASNULL";
	}

	public Function create(Model model) {
		return new EmptyAsNullFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}

}
