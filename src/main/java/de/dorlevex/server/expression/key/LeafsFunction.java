/*
 * Expands each key from the single parameter into its leaf descendants, or into the key itself
 * when it has no children. LeafsIterator walks depth first over a stack of iterators: it pushes a
 * child iterator whenever it reaches a key with children and pops iterators as they run dry.
 * Leaves therefore appear in preorder, and nothing is collected in advance.
 */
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
 * Function definition of an leafs_(key)-function, returns all keys (descendant
 * or self), to whose members a key is aggregated (self itself, if the key has no
 * descendants).
 */
public class LeafsFunction extends BasicKeyFunction {
	/**
	 * Iterator. Iterates over leaf keys using a preorder-traversal.
	 */
	public static class LeafsIterator implements Iterator<Key> {
		/**
		 * Stack of open iterators. The top one walks the deepest level reached so far, and the
		 * bottom one holds the parameter's keys.
		 */
		private ArrayStack _iterators;

		/**
		 * Passed to getChildrenIterator; the single-key constructor leaves it null.
		 */
		private IOlapProcess process;

		public LeafsIterator(IOlapProcess process, Iterator<?> iterator) {
			this.process = process;
			_iterators = new ArrayStack();
			_iterators.add(iterator);
		}

		/**
		 * Starts the walk from one key by wrapping it in a one-element iterator.
		 */
		public LeafsIterator(Key key) {
			_iterators = new ArrayStack();
			List<Key> list = new ArrayList<Key>();
			list.add(key);
			_iterators.add(list.iterator());
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean hasNext() {
			// Every stacked iterator is scanned, not just the top one, because an outer level may
			// still hold keys after an inner one is finished.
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
					@SuppressWarnings("unchecked")
					Iterator<Object> iterator = (Iterator<Object>) _iterators.peek();
					if (iterator.hasNext()) {
						Key key = (Key) iterator.next();
						if (key == null) {
							// A null key ends this call with null without popping, so the next
							// call resumes after it.
							return null;
						}

						if (key.countChildren() == 0) {
							// No children, this key is a leaf
							return key;
						} else {
							// Children, no leaf
							_iterators.add(key.getChildrenIterator(process));
						}
					} else {
						// This iterator is exhausted
						_iterators.pop();
					}
				}
				// Reached only once every iterator has been popped.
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

	public LeafsFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);
		return new LeafsIterator(process, subResult);
	}
}
