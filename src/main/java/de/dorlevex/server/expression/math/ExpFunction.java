/*
 * Raises e to the power of each element of the single numeric parameter, lazily through a wrapping
 * iterator. It produces Double values for non-null elements and keeps the parameter's element
 * count and order.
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

public class ExpFunction extends BasicMathFunction {

	// ================================================================================================

	public static class ExpIterator implements Iterator<Number> {

		private Iterator<Number> _iterator;

		public ExpIterator(Iterator<Number> iterator) {
			_iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return _iterator.hasNext();
		}

		@Override
		public Number next() {
			// Nulls pass through; otherwise, e.g., 0 gives 1.0 and 1 gives about 2.718.
			Number n = _iterator.next();
			if (n == null)
				return null;
			double d = n.doubleValue();
			d = Math.exp(d);
			return new Double(d);
		}

		@Override
		public void remove() {
		}

	}

	// ================================================================================================

	public ExpFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// The declared result type is the general number type, even though each non-null element
		// is a Double.
		Iterator<Number> result = (Iterator<Number>) getParameter(0).calc(process, matrix, filter);
		return new ExpIterator(result);
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_NUMBER;
	}

}
