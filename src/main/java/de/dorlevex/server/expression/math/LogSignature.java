/*
 * Declares the LOG function with one number parameter and creates a LogFunction for it.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LogSignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "LOG";
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new LogFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// One number argument; each value it yields is mapped through the logarithm.
		return new ExpressionType[] { Expression.TYPE_NUMBER};
	}

}
