/*
 * Takes the square root of each value of its single argument, lazily through a wrapping iterator,
 * and passes nulls through unchanged.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class SqrtFunction extends BasicMathFunction {
	public static class SqrtIterator extends BasicIteratorWrapper<Double> {
		public SqrtIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public Double next() {
			// Elements are cast to Number, so a non-numeric element raises ClassCastException,
			// unlike in RoundIterator.
			Number n = (Number) getNext();
			if (n == null) {
				return null;
			}
			double doubleValue = n.doubleValue();
			// Negative inputs give NaN, as Math.sqrt does, rather than an error.
			return new Double(Math.sqrt(doubleValue));
		}
	}

	public SqrtFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> result = getParameter(0).calc(process, matrix, filter);

		return new SqrtIterator(result);
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_NUMBER;
	}
}
