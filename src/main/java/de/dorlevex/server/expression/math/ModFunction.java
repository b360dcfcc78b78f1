/*
 * Implements MOD as an integer remainder of the first value of each of two arguments; other values
 * are ignored.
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

public class ModFunction extends BasicMathFunction
{

	public ModFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
	{
		Iterator<Number> result1 = (Iterator<Number>)getParameter(0).calc(process, matrix, filter);
		Iterator<Number> result2 = (Iterator<Number>)getParameter(1).calc(process, matrix, filter);

		if(result1.hasNext() && result2.hasNext())
		{

			Number value1 = result1.next();
			Number value2 = result2.next();

			if(value1 != null && value2 != null)
			{

				// Both operands are truncated to long first, so a divisor such as 0.5 counts as 0
				// and gives null instead of an ArithmeticException.
				if(value2.longValue() == 0)
				{
					return createNullResult();
				}

				List<Long> result = new ArrayList<Long>();
				// Java's % keeps the dividend's sign, so 7.9 MOD 2.5 computes 7 % 2 = 1 and -7 MOD
				// 3 gives -1.
				result.add(new Long(value1.longValue() % value2.longValue()));
				return result.iterator();

			}

			// A null in either operand gives a null result; an empty operand (below) gives an
			// empty result.
			return createNullResult();
		}

		return createEmptyResult();
	}

	@Override
	public ExpressionType calcReturnType()
	{
		return TYPE_DOUBLE;
	}

}
