/*
 * Implements MIN over every value from every argument, skipping nulls; it returns at most one
 * number, typed INTEGER only when all arguments are integers.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Get min-value of all arguments
 */
public class MinFunction extends BasicMathFunction
{

	public MinFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
	{
		Double resultValue = null;
		// Set by any value, even null, so that all-null input yields a null result while input
		// with no values at all yields an empty result.
		boolean hasValue = false;
		for(int n = 0; n < countParameters(); n++)
		{
			Iterator<Number> values = (Iterator<Number>)getParameter(n).calc(process, matrix, filter);
			while(values.hasNext())
			{
				Number value = values.next();
				hasValue = true;

				// Can be null
				if(value != null)
				{
					if(resultValue == null)
					{
						resultValue = new Double(value.doubleValue());
					}
					else
					{
						resultValue = new Double(Math.min(value.doubleValue(), resultValue.doubleValue()));
					}
				}
			}
		}

		// Return result
		List<Number> result = new ArrayList<Number>();
		if(resultValue != null)
		{
			if(getReturnType().equals(TYPE_INTEGER))
			{
				// An integer minimum is truncated to a Long, e.g. MIN(4, 9) gives 4L.
				result.add(new Long(resultValue.longValue()));
			}
			else
			{
				result.add(new Double(resultValue.doubleValue()));
			}
		}
		else if(hasValue)
		{
			return createNullResult();
		}
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType()
	{
		// Any argument that is not INTEGER makes the result DOUBLE; with no arguments the result
		// is INTEGER.
		for(int n = 0; n < countParameters(); n++)
		{
			if(!getParameter(n).getReturnType().equals(TYPE_INTEGER)) return TYPE_DOUBLE;
		}
		return TYPE_INTEGER;
	}

}
