/*
 * Implements LOG, the natural logarithm of each number that its single argument yields, computed
 * lazily by wrapping the argument's iterator.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class LogFunction extends BasicMathFunction
{

	/**
	 * Wraps an iterator and takes the logarithm as each element is read, so no list is built and
	 * the result has as many entries as the input.
	 */
	public static class LogIterator implements Iterator<Number>
	{

		private Iterator<Number> _iterator;

		public LogIterator(Iterator<Number> iterator)
		{
			_iterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return _iterator.hasNext();
		}

		@Override
		public Number next()
		{
			Number n = _iterator.next();

			// A null value passes through as null instead of failing.
			if(n == null) return null;

			double doubleValue = n.doubleValue();
			// Math.log gives -Infinity for 0 and NaN for negative inputs; these are returned as
			// they are.
			return new Double(Math.log(doubleValue));
		}

		@Override
		public void remove()
		{
		}
	}

	public LogFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
	{

		Iterator<Number> result = (Iterator<Number>)getParameter(0).calc(process, matrix, filter);

		return new LogIterator(result);
	}

	@Override
	public ExpressionType calcReturnType()
	{
		return TYPE_NUMBER;
	}

}
