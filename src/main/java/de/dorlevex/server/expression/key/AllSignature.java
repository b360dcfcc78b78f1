package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * ALL( <dimension> ): every key of the dimension, root first, each parent before its children.
 * A key expression stands for the dimensions of its keys.
 */
public class AllSignature extends BasicKeySignature {

	public String getName() {
		return "ALL";
	}

	public Function create(Model model) {
		return new AllFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
