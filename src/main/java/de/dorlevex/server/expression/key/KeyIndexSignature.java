/*
 * Declares KEYINDEX with exactly one key parameter and builds a KeyIndexFunction for it, extending
 * BasicListSignature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.list.BasicListSignature;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Returns the index of a key.
 */
public class KeyIndexSignature extends BasicListSignature {
	public String getName() {
		return "KEYINDEX";
	}

	public Function create(Model model) {
		return new KeyIndexFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}
}
