/*
 * Declares CONCAT with two string parameters, the values and the delimiters, and creates a
 * ConcatFunction for the given model and this signature.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ConcatSignature extends BasicTextSignature {

	
	public ConcatSignature() {
		super();
	}

	public String getName() {
		return "CONCAT";
	}

	public Function create(Model model) {
		return new ConcatFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING, Expression.TYPE_STRING
		};
	}

	/**
	 * Slot 0 has no default value; the default for the delimiter slot is ", ".
	 */
	public Object[] getDefaultValues() {
		Object[] values = new Object[2];
		values[1] = ", ";
		return values;
	}

}
