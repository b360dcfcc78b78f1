/*
 * Describes the OR function to the expression framework: name and operator "OR", priority 2, and a
 * factory that builds an OrFunction bound to this signature. It declares no fixed parameters and
 * instead accepts any number of open parameters of boolean type.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class OrSignature extends BasicBooleanSignature {

	// --------------------------------------------------------------------------
	public String getName() {
		return "OR";
	}

	// --------------------------------------------------------------------------
	@Override
	public String getOperator() {
		return "OR";
	}

	// --------------------------------------------------------------------------
	public int getPriority() {
		return 2;
	}

	// --------------------------------------------------------------------------
	public Function create(Model model) {
		return new OrFunction(model, this);
	}

	// --------------------------------------------------------------------------
	public ExpressionType[] getParameterTypes() {
		// The fixed list is empty, so every argument is typed through getOpenParameterType.
		return new ExpressionType[] {};
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType getOpenParameterType() {
		// Each open argument must be boolean, which matches OrFunction casting every value to
		// Boolean.
		return Expression.TYPE_BOOLEAN;
	}
}
