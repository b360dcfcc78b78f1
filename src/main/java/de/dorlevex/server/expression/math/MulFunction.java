/*
 * Implements MUL as the product of every value yielded by every argument. An empty argument makes
 * the result empty and any null makes it null. optimize joins equal parameters before the base
 * optimization.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Multiplies every argument with the other
 */
public class MulFunction extends BasicMathFunction
{

	public MulFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
	{
		double resultValue = 1.0;
		int subResultCount = 0;

		// Read once, before the loop, so the integer cast at the end uses the type worked out from
		// the arguments.
		ExpressionType returnType = getReturnType();

		for(int n = 0; n < countParameters(); n++)
		{
			Iterator<Number> values = (Iterator<Number>)getParameter(n).calc(process, matrix, filter);
			// An argument that yields nothing makes the whole product empty at once, even if other
			// arguments have values.
			if(!values.hasNext()) return createEmptyResult();

			while(values.hasNext())
			{
				Number value = values.next();
				// A single null value makes the whole result null, with no partial product.
				if(value == null) return createNullResult();
				resultValue *= value.doubleValue();

				++subResultCount;
			}
		}

		List<Number> result = new ArrayList<Number>();
		// With no arguments nothing was multiplied, so the neutral 1.0 is not returned and the
		// result stays empty.
		if(subResultCount > 0)
		{
			// For INTEGER the double product is cast to long, which truncates, e.g. 2 * 3 gives
			// 6L.
			if(returnType == TYPE_INTEGER)
				result.add(new Long((long)resultValue));
			else
				result.add(new Double(resultValue));
		}

		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType()
	{
		// Folds the argument types left to right: INTEGER only if all are INTEGER, DOUBLE once a
		// DOUBLE meets INTEGER or DOUBLE, and NUMBER for any other pair. NUMBER then never turns
		// back into DOUBLE, because later pairs with NUMBER fall to the last branch.
		ExpressionType t1 = getParameter(0).getReturnType();

		for(int n = 1; n < countParameters(); n++)
		{
			ExpressionType t2 = getParameter(n).getReturnType();

			if(t1 == TYPE_DOUBLE && t2 == TYPE_DOUBLE)
			{
				t1 = TYPE_DOUBLE;
			}
			else if(t1 == TYPE_INTEGER && t2 == TYPE_DOUBLE)
			{
				t1 = TYPE_DOUBLE;
			}
			else if(t1 == TYPE_DOUBLE && t2 == TYPE_INTEGER)
			{
				t1 = TYPE_DOUBLE;
			}
			else if(t1 == TYPE_INTEGER && t2 == TYPE_INTEGER)
			{
				t1 = TYPE_INTEGER;
			}
			else
			{
				t1 = TYPE_NUMBER;
			}
		}

		return t1;

	}

	/**
	 * Optimize: joins equal parameters first
	 */
	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException
	{
		joinEqualParameters(process);

		return super.optimize(process);
	}
}
