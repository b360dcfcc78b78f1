package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * DEPTH( <dimension> ): the number of levels of the dimension, or of the dimension of every key.
 */
public class DepthSignature extends SignatureImpl {

	public String getName() {
		return "DEPTH";
	}

	public Function create(Model model) {
		return new DepthFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
