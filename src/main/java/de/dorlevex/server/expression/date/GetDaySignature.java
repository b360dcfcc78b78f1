/*
 * Names the function GETDAY, takes exactly one date parameter and creates a GetDayFunction bound
 * to the given model whenever it is used.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class GetDaySignature extends BasicDateSignature {

	public String getName() {
		return "GETDAY";
	}

	public Function create(Model model) {
		return new GetDayFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_DATE };
	}
}
