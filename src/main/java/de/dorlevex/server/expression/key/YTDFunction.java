/*
 * Expands each key from the first parameter into a run that walks backwards through getPrev() for
 * as long as the keys stay children of a scope key taken from the second parameter. calcKeys
 * evaluates the first parameter once and passes its iterator to YTDIterator, which always holds
 * the next key ready. For example, a key K3 whose predecessors K2 and K1 lie under scope S, while
 * K0 does not, yields K3, K2, K1.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class YTDFunction extends BasicKeyFunction {

	public YTDFunction(Model model, Signature signature) {
		super(model, signature);
	}

	private class YTDIterator implements Iterator<Key> {

		private IOlapProcess process;
		private Iterator<Key> _keys;
		private Matrix _matrix;
		private Filter _filter;
		private Expression _scopeExpression;
		private Key _next, _scopeKey;

		public YTDIterator(IOlapProcess process, Iterator<Key> keys,
				Expression scopeExpression, Matrix matrix, Filter filter) {
			this.process = process;
			_keys = keys;
			_scopeExpression = scopeExpression;
			_matrix = matrix;
			_filter = filter;
			calcNext();
		}

		public boolean hasNext() {
			if (_next != null) {
				return true;
			}
			return false;
		}

		public Key next() {
			Key next = _next;
			calcNext();
			return next;
		}

		public void remove() {
		}

		@SuppressWarnings("unchecked")
		private void calcNext() {
			try {
				// Continue the current run by stepping back one key. The run ends, and both fields
				// are cleared, once there is no predecessor or the predecessor lies outside the
				// scope.
				if (_next != null && _scopeKey != null) {
					_next = _next.getPrev();
					if (_next == null || _next.isChildOf(_scopeKey) == false) {
						_next = null;
						_scopeKey = null;
					}
				}
				// Start a new run from the next input key. Null keys, and keys whose scope yields
				// nothing, are skipped.
				while (_next == null || _scopeKey == null) {
					if (_keys.hasNext() == false) {
						_next = null;
						return;
					}
					_next = _keys.next();
					if (_next != null) {
						// The scope is evaluated with the unchanged outer filter, so every input
						// key gets the same scope. Only its first key is used.
						Iterator<Key> scopeIterator = (Iterator<Key>) _scopeExpression.calc(process, 
								_matrix, _filter);
						if (scopeIterator.hasNext()) {
							_scopeKey = scopeIterator.next();
						}
					}
				}
			} catch (Throwable t) {
				// Iterator methods cannot throw checked exceptions, so failures are wrapped.
				throw new RuntimeException(t);
			}
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, 
			Matrix matrix, Filter filter) throws IOlapException {
		Iterator<Key> keys = (Iterator<Key>) getParameter(0).calc(process, 
				matrix, filter);
		return new YTDIterator(process, keys, getParameter(1), matrix, filter);
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_KEY;
	}

}
