/*
 * Applies absolute value to each element of the single numeric parameter, lazily, by wrapping the
 * parameter's iterator. Element count and order are kept, and the result type is the parameter's
 * own type.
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

public class AbsFunction extends BasicMathFunction {

	// ================================================================================================

	private static class AbsIterator implements Iterator<Number> {

		private Iterator<Number> iterator;

		public AbsIterator(Iterator<Number> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Number next() {
			// Nulls pass through as null. A Double stays a Double and a Long stays a Long, e.g.
			// -3.5 gives 3.5 and -7L gives 7L; any other Number type yields null.
			Object value = iterator.next();
			if (value == null)
				return null;
			if (value instanceof Double) {
				Double doubleValue = (Double) value;
				return new Double(Math.abs(doubleValue));
			} else if (value instanceof Long) {
				Long intValue = (Long) value;
				return new Long(Math.abs(intValue));
			} else
				return null;
		}

		@Override
		public void remove() {
		}

	}

	// ================================================================================================

	public AbsFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// The unchecked cast relies on the signature's number parameter type, and elements are
		// only read when the caller iterates.
		return new AbsIterator((Iterator<Number>) getParameter(0).calc(process, matrix, filter));
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

}
