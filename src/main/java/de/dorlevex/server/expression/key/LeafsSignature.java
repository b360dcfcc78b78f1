package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Signature of an leafs_(key)-function, returns all keys (descendant or self),
 * to whose members a key is aggregated (self itself, if the key has no
 * descendants).
 */
public class LeafsSignature extends BasicKeySignature {
	public LeafsSignature() {
	}

	public String getName() {
		return "LEAFS";
	}

	@Override
	public Function create(Model model) {
		return new LeafsFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		// Takes a single key parameter, and the function returns that parameter's type.
		return new ExpressionType[] { Expression.TYPE_KEY };
	}
}
