package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * ANCESTORS( <key> ): the ancestors of every key without the key itself, topmost first.
 */
public class AncestorsSignature extends BasicKeySignature {

	public String getName() {
		return "ANCESTORS";
	}

	public Function create(Model model) {
		return new AncestorsFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
