package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * BELONGSTO( <key>, <key> ): the keys of the first parameter that are one of the keys of the
 * second parameter or lie below one of them.
 */
public class BelongsToSignature extends BasicKeySignature {

	public String getName() {
		return "BELONGSTO";
	}

	public Function create(Model model) {
		return new BelongsToFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

}
