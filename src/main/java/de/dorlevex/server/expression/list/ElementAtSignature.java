/*
 * Declares ELEMENT_AT with three parameters: a source of any type, an integer index and an integer
 * count.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ElementAtSignature extends BasicListSignature {

	public String getName() {
		return "ELEMENT_AT";
	}

	public Function create(Model model) {
		return new ElementAtFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY,
				Expression.TYPE_INTEGER, Expression.TYPE_INTEGER };
	}

	@Override
	public Object[] getDefaultValues() {
		// Only the count slot has a default, 1. The source and index slots stay null.
		Object[] result = new Object[3];
		result[2] = new Long(1);
		return result;
	}

}
