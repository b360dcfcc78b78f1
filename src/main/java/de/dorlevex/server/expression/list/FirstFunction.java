/*
 * Yields up to a given number of leading values of the first parameter. The count is the first
 * value of the second parameter.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class FirstFunction extends BasicListFunction {

	public FirstFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);
		Iterator<?> countResult = getParameter(1).calc(process, matrix, filter);
		// An empty source, an empty count parameter or a null count all give the empty result, not
		// the null result.
		if (subResult.hasNext() && countResult.hasNext()) {
			Number count = (Number) countResult.next();
			if (count == null) {
				return createEmptyResult();
			}
			return new FirstIterator(subResult, count.intValue());
		}
		return createEmptyResult();
	}

	/**
	 * Wraps the source lazily and counts down. For example, count 2 over a, b, c yields a, b, and
	 * a count of 0 or below yields nothing.
	 */
	private class FirstIterator implements Iterator<Object> {

		private Iterator<?> _iterator;
		private int _count;

		public FirstIterator(Iterator<?> iterator, int count) {
			_iterator = iterator;
			_count = count;
		}

		public boolean hasNext() {
			if (_count <= 0) {
				return false;
			}
			if (_iterator.hasNext() == false) {
				return false;
			}
			return true;
		}

		public Object next() {
			// Returns null instead of throwing once the count is used up.
			if (_count == 0) {
				return null;
			}
			_count--;
			return _iterator.next();
		}

		public void remove() {
		}

	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

}
