/*
 * Keeps the values of the first parameter for which the boolean second parameter holds. The
 * condition is evaluated once per value, under a filter that adds that value to the caller's
 * filter. MatchIterator looks one match ahead: findNext runs in the constructor and after each
 * next, so hasNext only checks the buffered match, and the condition is evaluated lazily as values
 * are consumed.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class MatchFunction extends FunctionImpl {
	public static class MatchIterator implements Iterator<Object> {

		private IOlapProcess process;
		private Iterator<?> _iterator;
		private Matrix _matrix;
		private Filter _filter;
		/**
		 * The buffered next match; null marks the end, which is why null source values are skipped
		 * instead of being returned.
		 */
		private Object _next = null;
		private Expression _matchExpression;

		public MatchIterator(IOlapProcess process, Iterator<?> iterator, Matrix matrix, Filter filter,
				Expression matchExpression) throws IOlapException {
			this.process = process;
			_iterator = iterator;
			_matrix = matrix;
			_filter = filter;
			_matchExpression = matchExpression;
			findNext();
		}

		public boolean hasNext() {
			if (_next != null) {
				return true;
			} else {
				return false;
			}
		}

		public Object next() {
			try {
				Object next = _next;
				// The buffered value is saved before findNext overwrites it with the following
				// match.
				findNext();
				return next;
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
		}

		@SuppressWarnings("cast")
		private void findNext() throws IOlapException {
			// use this opportunity to check for interrupts
			if (_matrix != null && process != null) {
				process.checkInterrupt();
			}
			_next = null;
			while ((_iterator.hasNext()) && (_next == null)) {
				Object value = _iterator.next();
				if (value != null) {
					Filter keyFilter = _filter;
					// Keys go through the Filter constructor taking a Key, and other values
					// through the one taking an Object.
					if (value instanceof Key) {
						Key key = (Key) value;
						keyFilter = new Filter(_filter, key);
					} else {
						keyFilter = new Filter(_filter, value);
					}

					// Check filter to eval, if the current value matches the
					// condition
					if (BooleanHelper.containsTrue(_matchExpression.calc(process, _matrix, keyFilter))) {
						_next = value;
					}
				}
			}
		}
	}

	public MatchFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> values = getParameter(0).calc(process, matrix, filter);
		return new MatchIterator(process, values, matrix, filter, getParameter(1));
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
			throws IOlapException {
		return getPermutatedSourceCoordinates(process, matrix, filter);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public boolean isConstant() {
		// Reported as non-constant even when both parameters are constant.
		return false;
	}
}
