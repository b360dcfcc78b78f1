/*
 * Declares FIRST with a source of any type and an integer count.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class FirstSignature extends BasicListSignature {

	public String getName() {
		return "FIRST";
	}

	public Function create(Model model) {
		return new FirstFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_INTEGER };
	}

	@Override
	public Object[] getDefaultValues() {
		// The count slot defaults to 1. The source slot is left null.
		Object[] result = new Object[2];
		result[1] = new Long(1);
		return result;
	}

}
