package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * CHILDREN( <key> ): the direct children of every key, in their order.
 */
public class ChildrenSignature extends BasicKeySignature {

	public String getName() {
		return "CHILDREN";
	}

	public Function create(Model model) {
		return new ChildrenFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
