/*
 * Registers the "<>" comparison under the name UNEQUAL with operator priority 3, and creates
 * UnequalFunction instances. It takes exactly two parameters, both typed as any, so operand types
 * are not constrained at the signature level.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class UnequalSignature extends BasicBooleanSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "UNEQUAL";
	}

	// --------------------------------------------------------------------------
	@Override
	public String getOperator() {
		return "<>";
	}

	// --------------------------------------------------------------------------
	@Override
	public int getOperatorPriority() {
		return 3;
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		// Each call builds a new function bound to this signature and the given model.
		return new UnequalFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		// FIXME: Passende Parametertypen angeben!
		return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
	}
}
