/*
 * Declares MIN with any number of number arguments and creates a MinFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MinSignature extends BasicMathSignature
{

	@Override
	public String getName()
	{
		return "MIN";
	}

	@Override
	public Function create(Model model)
	{
		return new MinFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes()
	{
		// No fixed parameters; the open type lets the argument count vary.
		return new ExpressionType[] {};
	}

	@Override
	public ExpressionType getOpenParameterType()
	{
		return Expression.TYPE_NUMBER;
	}

}
