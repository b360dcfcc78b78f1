/*
 * Declares DIV in the Math group as the infix operator / with priority 5 and two number
 * parameters, dividend first and divisor second; create returns a DivFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DivSignature extends BasicMathSignature {

	public DivSignature() {
		super();
	}

	@Override
	public String getName() {
		return "DIV";
	}

	@Override
	public String getOperator() {
		return "/";
	}

	@Override
	public int getOperatorPriority() {
		return 5;
	}

	@Override
	public Function create(Model model) {
		return new DivFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
	}

}
