/*
 * Declares the FORECAST function: it has exactly six typed parameters, defaults for the last
 * three, and creates a ForecastFunction bound to this signature.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ForecastSignature extends BasicMathSignature
{

	/**
	 * @see de.dorlevex.server.expression.Signature#getName()
	 */
	@Override
	public String getName()
	{
		return "FORECAST";
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#create(de.dorlevex.server.model.Model)
	 */
	@Override
	public Function create(Model model)
	{
		return new ForecastFunction(model, this);
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getParameterTypes()
	 */
	@Override
	public ExpressionType[] getParameterTypes()
	{
		// 0=values, 1=known range (Keys), 2=forecast range (Keys), 3=model,
		// 4=periodicy, 5=iterations for missing values
		return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_KEY,
				Expression.TYPE_KEY, Expression.TYPE_INTEGER, Expression.TYPE_INTEGER,
				Expression.TYPE_INTEGER };
	}

	@Override
	public Object[] getDefaultValues()
	{
		// The defaults are model 0, which lets the library pick the best forecast; periodicy 0,
		// which leaves the season length unset; and 0 rounds, which leaves gaps unfilled.
		return new Object[] { null, null, null, new Integer(0), new Integer(0), new Integer(0) };
	}

	/**
	 * @see de.dorlevex.server.expression.Signature#getOpenParameterType()
	 */
	@Override
	public ExpressionType getOpenParameterType()
	{
		// Null means no open parameter type, so the call takes only the six fixed parameters.
		return null;
	}
}
