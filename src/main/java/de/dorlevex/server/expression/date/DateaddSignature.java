/*
 * Declares DATEADD as taking a date, an integer amount and a unit string, and creates a
 * DateaddFunction for a model.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DateaddSignature extends BasicDateSignature {

	public String getName() {
		return "DATEADD";
	}

	public Function create(Model model) {
		return new DateaddFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_DATE,
			Expression.TYPE_INTEGER,
			Expression.TYPE_STRING
		};
	}
	
	/**
	 * The unit falls back to "day" when it is omitted, while the date and the amount have no
	 * fallback.
	 */
	public Object[] getDefaultValues() {
		return new Object[] {
			null, 
			null, 
			"day"
		};
	}
}
