/*
 * Names the function GETMINUTE, takes exactly one date parameter and creates a GetMinuteFunction
 * bound to the given model whenever it is used.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class GetMinuteSignature extends BasicDateSignature {

	public String getName() {
		return "GETMINUTE";
	}

	public Function create(Model model) {
		return new GetMinuteFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_DATE };
	}
}
