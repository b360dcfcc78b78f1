/*
 * Declares DATEDIFF as taking two date parameters, in the order first date then second date, and
 * creates a DatediffFunction bound to the given model.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DatediffSignature extends BasicDateSignature {

	public String getName() {
		return "DATEDIFF";
	}

	public Function create(Model model) {
		return new DatediffFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
				Expression.TYPE_DATE,
				Expression.TYPE_DATE
		};
	}
}
