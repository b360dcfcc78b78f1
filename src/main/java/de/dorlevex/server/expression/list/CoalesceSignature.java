/*
 * Declares COALESCE with no fixed parameters. The open parameter type TYPE_ANY lets it take any
 * number of arguments of any type.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CoalesceSignature extends BasicListSignature {

	public String getName() {
		return "COALESCE";
	}

	public Function create(Model model) {
		return new CoalesceFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {};
	}

	@Override
	public ExpressionType getOpenParameterType() {
		return Expression.TYPE_ANY;
	}

}
