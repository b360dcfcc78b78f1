/*
 * Declares the function named YTDR. It takes two key parameters, the keys to expand and the scope
 * expression, and create builds a YTDRFunction for a model.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class YTDRSignature extends BasicKeySignature {

	public String getName() {
		return "YTDR";
	}

	public Function create(Model model) {
		return new YTDRFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

}
