/*
 * Names the function GETMILLISECOND, takes exactly one date parameter and creates a
 * GetMillisecondFunction bound to the given model whenever it is used.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class GetMillisecondSignature extends BasicDateSignature {

	public String getName() {
		return "GETMILLISECOND";
	}

	public Function create(Model model) {
		return new GetMillisecondFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_DATE };
	}
}
