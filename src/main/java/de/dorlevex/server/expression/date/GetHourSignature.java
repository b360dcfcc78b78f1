/*
 * Names the function GETHOUR, takes exactly one date parameter and creates a GetHourFunction bound
 * to the given model whenever it is used.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class GetHourSignature extends BasicDateSignature {

	public String getName() {
		return "GETHOUR";
	}

	public Function create(Model model) {
		return new GetHourFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_DATE };
	}
}
