/*
 * Declares MEDIAN with one number argument and creates a MedianFunction for it.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MedianSignature extends BasicMathSignature
{

	/**
	 * Nothing beyond the base signature's setup is needed.
	 */
	public MedianSignature()
	{
		super();
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "MEDIAN";
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new MedianFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// One number argument, whose values are the ones the median is taken over.
		return new ExpressionType[] { Expression.TYPE_NUMBER };
	}

}
