/*
 * Maps a stream of keys onto one target level of a dimension: keys deeper than that level are
 * walked up to their ancestor, and shallower keys are expanded down through their children. Input
 * keys come from the key expression when one is set, otherwise from the section filter's keys for
 * the dimension. The iterator prepares the next key in advance, so hasNext just checks whether one
 * is ready.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

import org.apache.commons.collections.ArrayStack;

/**
 * Expression for accessing key on a specific level derived from other keys.
 * 
 */
public class RelativeLevelExpression extends ExpressionImpl {

	/**
	 * Keeps a stack of iterators with the input at the bottom; each shallower key pushes an
	 * iterator over its children, so descent is depth-first and a key's descendants come before
	 * the next input key.
	 */
	public static class RelativeLevelIterator implements Iterator<Key> {
		private IOlapProcess process;

		private ArrayStack _iterators = new ArrayStack();

		private int _level;

		private Key _next;

		public RelativeLevelIterator(IOlapProcess process,
				Iterator<Key> parent, int level) throws IOlapException {
			this.process = process;
			_iterators.add(parent);
			_level = level;
			// Preparing the first key here means hasNext is correct before next is ever called.
			findNext();
		}

		public boolean hasNext() {
			if (_next != null) {
				return true;
			}
			return false;
		}

		public Key next() {
			try {
				Key result = _next;
				findNext();
				return result;
			} catch (IOlapException e) {
				// Lookup failures while advancing are rethrown unchecked because Iterator methods
				// cannot declare them.
				throw new RuntimeException(e);
			}
		}

		@SuppressWarnings("unchecked")
		private void findNext() throws IOlapException {
			// With target level 2, a level-4 key is replaced by its parent's parent, a level-2 key
			// is kept, and a level-1 key pushes its children, which are then checked the same way.
			// A null key stops iteration at once because _next stays null. Two deep keys sharing
			// an ancestor both yield that ancestor, so duplicates remain.
			_next = null;
			while (!_iterators.isEmpty()) {
				Iterator<Key> parent = (Iterator<Key>) _iterators.peek();
				if (!parent.hasNext()) {
					_iterators.pop();
				} else {
					Key key = parent.next();
					if (key == null) {
						return;
					}
					int keyLevel = key.getLevel();
					if (keyLevel > _level) {
						for (int i = keyLevel; i > _level; i--) {
							key = key.getParent();
						}
						_next = key;
						return;
					} else if (keyLevel >= _level) {
						_next = key;
						return;
					} else {
						_iterators.add(key.getChildrenIterator(process));
					}
				}
			}
		}

		public void remove() {
			// Nothing to do here
		}
	}

	private Dimension _dimension;

	private int _level;

	private Expression _keyExpression;

	public RelativeLevelExpression(Model model, Dimension dimension, int level,
			Expression keyExpression) {
		super(model);
		this._dimension = dimension;
		this._level = level;
		this._keyExpression = keyExpression;
	}

	public ExpressionType calcReturnType() {
		return _dimension.getExpressionType();
	}

	public Dimension getDimension() {
		return _dimension;
	}

	@SuppressWarnings("unchecked")
	public Iterator<Key> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) throws IOlapException {
		Iterator<Key> parent = null;
		if (_keyExpression != null) {
			parent = (Iterator<Key>) _keyExpression.calc(process, matrix,
					sectionFilter);
		} else {
			parent = sectionFilter.getKeys(this._dimension).iterator();
		}
		Iterator<Key> result = new RelativeLevelIterator(process, parent, _level);
		return makeSecure(process, matrix, sectionFilter, result);
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) {
		return new EmptyIterator<Filter>();
	}

	@Override
	public String toString() {
		// With a key expression this prints "LevelName( expr )"; without one, the dimension name
		// followed by ::'LevelName', or by the bare number when getLevel returns null. Any failure
		// yields "ERROR".
		try {
			StringBuffer result = new StringBuffer();
			Level level = _dimension.getLevel(_level);
			String levelName = level == null ? Integer.toString(_level) : level
					.getName();
			if (_keyExpression != null) {
				result.append(levelName + "( " + _keyExpression.toString()
						+ " )");
			} else {
				result.append(_dimension.getName());
				if (level == null) {
					result.append(_level);
				} else {
					result.append("::'" + levelName + "'");
				}
			}
			return result.toString();
		} catch (Throwable e) {
			return "ERROR";
		}
	}

	public int getLevel() {
		return _level;
	}

	public boolean isConstant() {
		return false;
	}

}
