package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

/**
 * CHILDREN( <key> ) returns the direct children of every key.
 */
public class ChildrenFunction extends BasicKeyFunction {
	/**
	 * Yields the children of each input key in turn, in their position order. A leaf adds nothing,
	 * and a null input key is returned as null.
	 */
	public static class ChildrenIterator implements Iterator<Key> {
		private Iterator<?> _iterator;

		private Iterator<Key> _children = new EmptyIterator<Key>();

		private IOlapProcess process;

		private boolean _nullPending;

		public ChildrenIterator(IOlapProcess process, Iterator<?> iterator) {
			this.process = process;
			_iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			try {
				// Moves on to the next input key that has children (or is null).
				while (!_nullPending && !_children.hasNext()) {
					if (!_iterator.hasNext()) {
						return false;
					}
					Key key = (Key) _iterator.next();
					if (key == null) {
						_nullPending = true;
					} else if (key.countChildren() > 0) {
						_children = key.getChildrenIterator(process);
					}
				}
				return true;
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Key next() {
			if (!hasNext()) {
				return null;
			}
			if (_nullPending) {
				_nullPending = false;
				return null;
			}
			return _children.next();
		}

		@Override
		public void remove() {
			// NOP
		}
	}

	public ChildrenFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new ChildrenIterator(process, getParameter(0).calc(process, matrix, filter));
	}
}
