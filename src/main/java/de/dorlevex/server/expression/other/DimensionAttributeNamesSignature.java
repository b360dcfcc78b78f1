/*
 * Binds the name DIMENSIONATTRIBUTENAMES to DimensionAttributeNamesFunction, which create builds
 * for a given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * DIMENSIONATTRIBUTENAMES( <dimension> ): the names of all attributes the dimension declares.
 */
public class DimensionAttributeNamesSignature extends SignatureImpl {

	public String getName() {
		return "DIMENSIONATTRIBUTENAMES";
	}

	public Function create(Model model) {
		return new DimensionAttributeNamesFunction(model, this);
	}

	/**
	 * TYPE_KEY admits a literal dimension, which is read directly, or a key expression, where each
	 * distinct dimension of its keys is listed once.
	 */
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
