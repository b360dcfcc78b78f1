/*
 * Evaluates the second parameter once for each value of the first, each time under the outer
 * filter narrowed by that value, and streams all the results one after another. calc passes the
 * first parameter's iterator to ForeachIterator. That iterator pulls values lazily, skips values
 * whose sub-result is empty, and checks the process for interruption on every next(). It is never
 * reported as constant, and its source coordinates come from getPermutatedSourceCoordinates.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class ForeachFunction extends FunctionImpl {

	public ForeachFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@SuppressWarnings("unchecked")
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// The cast is unchecked and erased at runtime, so values that are not a Key still pass
		// through and are handled in findNext.
		Iterator<Key> keys = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
		return new ForeachIterator(process, keys, getParameter(1), matrix, filter);
	}

	private class ForeachIterator implements Iterator<Object> {

		private IOlapProcess process;
		private Iterator<?> _iterator;
		private Iterator<?> _subIterator;
		private Expression _expression;
		private Matrix _matrix;
		private Filter _filter;
		private Object _nextValue;
		private boolean _hasNext;

		public ForeachIterator(IOlapProcess process, Iterator<?> iterator, Expression expression,
				Matrix matrix, Filter filter) {
			try {
				this.process = process;
				_iterator = iterator;
				// Starting from an empty sub-iterator makes the first findNext pull the first
				// outer value.
				_subIterator = createEmptyResult();
				_matrix = matrix;
				_filter = filter;
				_expression = expression;
				findNext();
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean hasNext() {
			return _hasNext;
		}

		public Object next() {
			try {
				if (process != null) {
					process.checkInterrupt();
				}
				Object nextValue = _nextValue;
				findNext();
				return nextValue;
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		private void findNext() throws IOlapException {
			// Advances through the outer values until one produces a non-empty sub-result or the
			// outer values run out.
			while (_subIterator.hasNext() == false && _iterator.hasNext()) {
				Object value = _iterator.next();
				if (value == null) {
					// A null outer value contributes the null result instead of evaluating the
					// expression.
					_subIterator = createNullResult();
				} else {
					Filter subFilter = _filter;
					// The cast selects the Filter constructor that takes a Key. Any other value
					// goes to the overload that matches an Object argument.
					if (value instanceof Key) {
						Key key = (Key) value;
						subFilter = new Filter(_filter, key);
					} else {
						subFilter = new Filter(_filter, value);
					}
					_subIterator = _expression.calc(process, _matrix, subFilter);
				}
			}
			if (_subIterator.hasNext()) {
				_nextValue = _subIterator.next();
				_hasNext = true;
			} else {
				_nextValue = null;
				_hasNext = false;
			}
		}

		public void remove() {
		}

	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
			throws IOlapException {
		return getPermutatedSourceCoordinates(process, matrix, filter);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(1).getReturnType();
	}

	public boolean isConstant() {
		return false;
	}

}
