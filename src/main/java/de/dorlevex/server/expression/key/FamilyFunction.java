package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ArrayStack;

/**
 * FAMILY( <key> ) returns every key together with all its descendants.
 */
public class FamilyFunction extends BasicKeyFunction {
	/**
	 * Walks the keys in preorder: each key comes before its children, and the children of a key
	 * come before its next sibling. For A with children B (leaf) and C (children C1, C2), the order
	 * is A, B, C, C1, C2. A null input key is returned as null.
	 */
	public static class FamilyIterator implements Iterator<Key> {
		/**
		 * Stack of iterators. The top one is the level being walked; a key's children iterator is
		 * pushed when the key is returned.
		 */
		private ArrayStack _iterators;

		private IOlapProcess process;

		public FamilyIterator(IOlapProcess process, Iterator<?> iterator) {
			this.process = process;
			_iterators = new ArrayStack();
			_iterators.add(iterator);
		}

		/**
		 * Walks the key and all its descendants. The process stays null, so child iterators are
		 * requested with a null process.
		 */
		public FamilyIterator(Key root) {
			_iterators = new ArrayStack();
			List<Key> list = new ArrayList<Key>();
			list.add(root);
			_iterators.add(list.iterator());
		}

		@Override
		public boolean hasNext() {
			Iterator<?> i = _iterators.iterator();
			while (i.hasNext()) {
				Iterator<?> iterator = (Iterator<?>) i.next();
				if (iterator.hasNext()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Key next() {
			try {
				while (_iterators.size() > 0) {
					Iterator<?> iterator = (Iterator<?>) _iterators.peek();
					if (iterator.hasNext()) {
						Key key = (Key) iterator.next();
						if (key != null && key.countChildren() > 0) {
							_iterators.add(key.getChildrenIterator(process));
						}
						return key;
					}
					// This iterator is exhausted
					_iterators.pop();
				}
				return null;
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
			// NOP
		}
	}

	public FamilyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new FamilyIterator(process, getParameter(0).calc(process, matrix, filter));
	}
}
