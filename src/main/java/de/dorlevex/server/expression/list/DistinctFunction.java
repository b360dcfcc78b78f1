/*
 * Streams the values of the single parameter with repeats dropped, keeping the first occurrence of
 * each value in input order. calc wraps the parameter's iterator in DistinctIterator. That
 * iterator records the values it has seen in an AutoPersisitentSet created from the matrix and
 * always holds the next unseen value ready.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentSet;

import java.util.Iterator;

public class DistinctFunction extends BasicListFunction {

	public DistinctFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new DistinctIterator(matrix, getParameter(0).calc(process, matrix, filter));
	}

	private class DistinctIterator implements Iterator<Object> {

		private Iterator<?> _iterator;
		private AutoPersisitentSet<Object> values;
		/**
		 * _hasNext is kept apart from _next because null can itself be a distinct value, so _next
		 * being null does not mark the end.
		 */
		private boolean _hasNext = false;
		private Object _next = null;

		public DistinctIterator(Matrix matrix, Iterator<?> iterator) {
			_iterator = iterator;
			values = new AutoPersisitentSet<Object>(matrix);
			findNext();
		}

		public boolean hasNext() {
			return _hasNext;
		}

		public Object next() {
			Object next = _next;
			findNext();
			return next;
		}

		public void remove() {
		}

		/**
		 * Values already in the set are skipped. For example, a, b, a, c yields a, b, c.
		 */
		private void findNext() {
			try {
				_hasNext = false;
				_next = null;
				while (_iterator.hasNext()) {
					Object object = _iterator.next();
					if (values.contains(object) == false) {
						values.add(object);
						_hasNext = true;
						_next = object;
						return;
					}
				}
			} catch (Exception e) {
				// Iterator methods cannot throw checked exceptions, so failures are wrapped.
				throw new RuntimeException(e);
			}
		}

	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

}
