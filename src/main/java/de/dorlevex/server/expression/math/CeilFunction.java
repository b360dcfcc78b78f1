/*
 * Rounds each element of the single numeric parameter up to a whole number, lazily through a
 * wrapping iterator. It returns non-null results as Long values, so the declared result type is
 * integer regardless of the input type.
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

import java.util.Iterator;

public class CeilFunction extends BasicMathFunction {

	// ================================================================================================

	public static class CeilIterator implements Iterator<Number> {

		private Iterator<Number> _iterator;

		public CeilIterator(Iterator<Number> iterator) {
			_iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return _iterator.hasNext();
		}

		@Override
		public Number next() {
			// Nulls pass through; otherwise the value is ceiled as a double and then cast, e.g.
			// 2.1 gives 3 and -2.1 gives -2.
			Number n = _iterator.next();
			if (n == null)
				return null;
			double d = n.doubleValue();
			d = Math.ceil(d);
			return new Long((long) d);
		}

		@Override
		public void remove() {
		}

	}

	// ================================================================================================

	public CeilFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// Wrapping the iterator defers all work until the caller iterates; element count and order
		// stay unchanged.
		Iterator<Number> values = (Iterator<Number>) getParameter(0).calc(process, matrix, filter);
		return new CeilIterator(values);
	}

	@Override
	public ExpressionType calcReturnType() {
		return Expression.TYPE_INTEGER;
	}

}
