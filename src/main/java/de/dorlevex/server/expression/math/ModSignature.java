/*
 * Declares MOD as a two-number function that can also be written with the % operator at the same
 * priority as multiplication.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ModSignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "MOD";
	}

	@Override
	public String getOperator()
	{
		return "%";
	}

	@Override
	public int getOperatorPriority()
	{
		// Priority 5, the same as MUL, so % and * share one precedence level.
		return 5;
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new ModFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// Exactly two number arguments: dividend and divisor.
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER};
	}
}
