/*
 * Declares LIKE with two string parameters, the texts and the patterns, and creates a LikeFunction
 * for the model and this signature. Besides the call form, it reports "LIKE" as its operator token
 * and 3 as its operator priority.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LikeSignature extends BasicTextSignature {

	
	public LikeSignature() {
		super();
	}

	public String getName() {
		return "LIKE";
	}

	public Function create(Model model) {
		return new LikeFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {
			Expression.TYPE_STRING,
			Expression.TYPE_STRING
		};
	}

	@Override
	public String getOperator() {
		return "LIKE";
	}

	@Override
	public int getOperatorPriority() {
		return 3;
	}
	
}
