/*
 * Tests each key of the first parameter against key collections from the remaining parameters. A
 * key gives true only if, for every collection, it is a child of at least one key in it. calc
 * gathers each collection eagerly into an AutoPersisitentList tied to the executor and passes on
 * their iterators. IsChildOfIterator copies those into plain lists when the first non-null key
 * arrives and reuses them for all later keys.
 */
package de.dorlevex.server.expression.other;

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
import de.dorlevex.server.util.AutoPersisitentList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IsChildOfFunction extends FunctionImpl {

	static public class IsChildOfIterator implements Iterator<Boolean> {

		private Iterator<Key> _iterator;
		
		/**
		 * One iterator per collection; each is used up once, when _lists is built.
		 */
		private Collection<Iterator<Key>> _collections;

		/**
		 * Stays null until the first non-null key, so collections are never copied if every key is
		 * null.
		 */
		private List<List<Key>> _lists;

		public IsChildOfIterator(Iterator<Key> iterator, Collection<Iterator<Key>> collections) {
			_iterator = iterator;
			_collections = collections;
		}

		@Override
		public boolean hasNext() {
			return _iterator.hasNext();
		}

		@Override
		public Boolean next() {

			try {
				Key key = _iterator.next();
				if (key==null) {
					return null;
				} else {
					if (_lists==null) {
						_lists = new ArrayList<List<Key>>();
						for (Iterator<Key> collection : _collections) {
							List<Key> list = new ArrayList<Key>();
							while(collection.hasNext()) {
								list.add(collection.next());
							}
							_lists.add(list);
						}
					}
					// Example: with collections [A, B] and [C], a key under B and under C gives
					// true; a key under A only fails on the second collection and gives false.
					for (List<Key> collection : _lists) {
						boolean found = false;
						for (Key otherKey : collection) {
							if (key.isChildOf(otherKey)) {
								found = true;
								break;
							}
						}
						if (!found) {
							return false;
						}
					}
					return true;
				}
			} catch(Throwable e) {
				throw new RuntimeException(e);
			}
			
		}

		@Override
		public void remove() {
			// Do nothing
		}
	}
	
	public IsChildOfFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		List<Iterator<Key>> collections = new ArrayList<Iterator<Key>>();
		for (int n=1;n<countParameters();n++) {
			List<Key> collection = new AutoPersisitentList<Key>(executor);
			@SuppressWarnings("unchecked")
			Iterator<Key> i = (Iterator<Key>)getParameter(n).calc(process, executor, filter);
			while(i.hasNext()) {
				Key key = i.next();
				// A null key in any collection makes the whole result null, before the first
				// parameter is evaluated.
				if (key==null) {
					return createNullResult();
				}
				collection.add(key);
			}	
			collections.add(collection.iterator());
		}
		
		return new IsChildOfIterator((Iterator<Key>)getParameter(0).calc(process, executor, filter), collections);
	
	}

	@Override
	public ExpressionType calcReturnType() {
		return Expression.TYPE_BOOLEAN;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
