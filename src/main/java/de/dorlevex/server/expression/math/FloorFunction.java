/*
 * Rounds each element of the single numeric parameter down to a whole number, lazily through a
 * wrapping iterator. It returns non-null results as Long values, so the declared result type is
 * integer.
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

public class FloorFunction extends BasicMathFunction {

	// ================================================================================================

	public static class FloorIterator implements Iterator<Number> {

		private Iterator<Number> iterator;

		public FloorIterator(Iterator<Number> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Number next() {
			// Nulls pass through; otherwise floor is taken as a double and then cast. Floor moves
			// toward negative infinity, so 2.9 gives 2 and -2.1 gives -3.
			Number n = iterator.next();
			if (n == null)
				return null;
			double d = n.doubleValue();
			d = Math.floor(d);
			return new Long((long) d);
		}

		@Override
		public void remove() {
		}

	}

	// ================================================================================================

	public FloorFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// No element is read until the caller iterates; element count and order are kept.
		Iterator<Number> values = (Iterator<Number>) getParameter(0).calc(process, matrix, filter);
		return new FloorIterator(values);
	}

	@Override
	public ExpressionType calcReturnType() {
		return Expression.TYPE_INTEGER;
	}

}
