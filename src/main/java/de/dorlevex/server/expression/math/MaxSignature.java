/*
 * Declares MAX as a function with no fixed parameters and any number of number arguments.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MaxSignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "MAX";
	}

	@Override
	public Function create(Model model)
	{
		return new MaxFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// No fixed parameters; every argument is covered by the open parameter type below.
		return new ExpressionType[] {};
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getOpenParameterType()
	 */
	@Override
	public ExpressionType getOpenParameterType()
	{
		// Every argument must be a number, and any count of them is accepted.
		return Expression.TYPE_NUMBER;
	}
}
