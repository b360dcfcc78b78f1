/*
 * Declares the WITHOUT list function, whose name and infix operator are both WITHOUT and which
 * takes two parameters of any type; create builds a WithoutFunction bound to this signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class WithoutSignature extends BasicListSignature {

	public WithoutSignature() {
		super();
	}

	@Override
	public String getName() {
		return "WITHOUT";
	}

	@Override
	public Function create(Model model) {
		return new WithoutFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
	}

	@Override
	public String getOperator() {
		return "WITHOUT";
	}

}
