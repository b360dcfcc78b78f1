/*
 * Declares the function named YTD. It takes two key parameters, the keys to expand and the scope
 * expression, and create builds a YTDFunction for a model.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class YTDSignature extends BasicKeySignature {

	public String getName() {
		return "YTD";
	}

	public Function create(Model model) {
		return new YTDFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_KEY };
	}

}
