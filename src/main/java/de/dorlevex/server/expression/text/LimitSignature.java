/*
 * Declares LIMIT with a string, an integer maximum and a string suffix, and creates a
 * LimitFunction for the model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LimitSignature extends BasicTextSignature {

	
	public LimitSignature() {
		super();
	}

	public String getName() {
		return "LIMIT";
	}

	public Function create(Model model) {
		return new LimitFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING,
			Expression.TYPE_INTEGER,
			Expression.TYPE_STRING
		};
	}

	/**
	 * Slot 0 has no default value. The maximum defaults to 50 and the suffix to "...", following
	 * the order of getParameterTypes.
	 */
	public Object[] getDefaultValues() {
		Object[] values = new Object[3];
		values[1] = new Long(50);
		values[2] = "...";
		return values;
	}

	
}
