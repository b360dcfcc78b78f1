/*
 * Declares LEVEL with one key parameter followed by any number of integer level parameters; create
 * builds a LevelFunction.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Function definition of an level-function: a key or dimension followed by
 * levels, e.g. LEVEL([D1], 1, 2).
 */
public class LevelSignature extends BasicKeySignature {
	public LevelSignature() {
	}

	@Override
	public String getName() {
		return "LEVEL";
	}

	@Override
	public Function create(Model model) {
		return new LevelFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		// Only the first parameter is fixed; the key or dimension it gives selects the dimensions
		// whose levels are listed.
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_INTEGER;
	}
}
