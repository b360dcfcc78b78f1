/*
 * Declares MUL as a two-number function that can also be written with the * operator at priority
 * 5.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MulSignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "MUL";
	}

	@Override
	public String getOperator()
	{
		return "*";
	}

	@Override
	public int getOperatorPriority()
	{
		// Priority 5 is shared with %, so * and % bind equally.
		return 5;
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new MulFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// Two number parameters are declared, while MulFunction itself multiplies every parameter
		// it holds.
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER};
	}
}
