/*
 * Binds the name DEFAULTTEXT to DefaultTextFunction, which create builds for a given model with
 * this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * DEFAULTTEXT( <keys> ): the default text of every key; other values as text.
 */
public class DefaultTextSignature extends SignatureImpl {

	public String getName() {
		return "DEFAULTTEXT";
	}

	public Function create(Model model) {
		return new DefaultTextFunction(model, this);
	}

	/**
	 * TYPE_ANY admits keys and plain values alike, and values that are not keys come back as their
	 * text.
	 */
	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_ANY };
	}

}
