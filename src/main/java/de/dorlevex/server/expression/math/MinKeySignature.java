/*
 * Declares MINKEY, a function over a key and a value, and creates the MinKeyFunction kept in
 * another package.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.other.MinKeyFunction;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MinKeySignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "MINKEY";
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new MinKeyFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// The first parameter is a key and the second a value; the function's meaning is defined
		// by MinKeyFunction.
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_VALUE};
	}

}
