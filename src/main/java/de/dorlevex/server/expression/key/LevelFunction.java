/*
 * Lists the keys of one or more dimensions that lie on the requested levels, in hierarchy order.
 * calcKeys takes the dimensions either from a named dimension or from the keys of the first
 * parameter, and gathers the levels from the further parameters into a sorted set. It then drops
 * levels at or beyond each dimension's depth and builds one LevelIterator per dimension, chained
 * by MultipleIterator. LevelIterator merges one iterator per level so that a shallower key is
 * emitted before the deeper keys that are its children.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;
import de.dorlevex.util.collection.EmptyIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LevelFunction extends BasicKeyFunction {
	/**
	 * Per requested level, ascending when built by calcKeys, this holds the level's iterator, its
	 * current key, and whether that key has already been returned.
	 */
	public static class LevelIterator implements Iterator<Key> {
		private Iterator<Key>[] _iterators;
		private Key[] _keys;
		private boolean[] _emitted;

		public LevelIterator(Dimension dimension, int[] levels) {
			if (dimension == null) {
				throw new RuntimeException("Internal Error: Invalid call of LevelIterator without dimension");
			}
			try {
				_iterators = new Iterator[levels.length];
				for (int n = 0; n < levels.length; n++) {
					_iterators[n] = dimension.findLevel(null, levels[n]);
					// A null level iterator is treated as an internal error rather than as an
					// empty level.
					if (_iterators[n] == null) {
						throw new RuntimeException("Internal Error: Unable to eval iterator for level " + levels[n]
								+ " of dimension " + dimension);
					}
				}
				_keys = new Key[levels.length];
				_emitted = new boolean[levels.length];
				for (int n = 0; n < levels.length; n++) {
					// An empty level is marked as emitted from the start, so it never holds back
					// the merge.
					if (_iterators[n].hasNext()) {
						_keys[n] = _iterators[n].next();
						_emitted[n] = false;
					} else {
						_emitted[n] = true;
					}
				}
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			for (int n = 0; n < _iterators.length; n++) {
				// More output exists if some loaded key is still pending or some level has unread
				// keys.
				if (!_emitted[n]) {
					return true;
				}
				if ((_iterators[n] != null) && _iterators[n].hasNext()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Key next() {
			try {
				while (true) {
					// Emit a non-emitted key
					for (int n = 0; n < _iterators.length; n++) {
						if (!_emitted[n]) {
							// A deeper key waits until the key one level up is its parent; the
							// break stops the scan so the load loop can advance the shallower
							// level. For levels 1 and 2 with A already emitted and B1 under B
							// loaded, B1 waits, B is loaded and emitted, then B1 follows.
							if ((n > 0) && !_keys[n].isChildOf(_keys[n - 1])) {
								// The key belongs to a later shallower key
								break;
							}
							_emitted[n] = true;
							return _keys[n];
						}
					}

					// No key can be emitted; load next key
					for (int n = (_iterators.length - 1); n >= 0; n--) {
						if (!_emitted[n]) {
							// A loaded key still waits for its shallower key
							continue;
						}
						if (_iterators[n].hasNext()) {
							_keys[n] = _iterators[n].next();
							_emitted[n] = false;
							if (n == 0) {
								break;
							}
							if (_keys[n].isChildOf(_keys[n - 1])) {
								break;
							}
						}
						// Reaching the top level without loading a key is an internal error, as
						// when next is called after hasNext returned false.
						if (n == 0) {
							throw new RuntimeException("Internal Error: Invalid LEVEL-iterator");
						}
					}
				}
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
		}
	}

	public LevelFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Dimension> dimensions = new ArrayList<Dimension>();
		// Dimension can be defined as "dimension name" or as expression
		Expression subExpression = getParameter(0);
		if (!(subExpression instanceof DimensionExpression)) {
			Iterator<?> subResult = subExpression.calc(process, matrix, filter);
			while (subResult.hasNext()) {
				// Each distinct dimension of the keys is kept once, in the order first seen.
				Key key = (Key) subResult.next();
				if (key == null) {
					// LEVEL for a null key yields a null result
					return new NullIterator<Key>();
				} else if (!dimensions.contains(key.getDimension())) {
					dimensions.add(key.getDimension());
				}
			}
		} else {
			DimensionExpression dimensionExpression = (DimensionExpression) subExpression;
			dimensions.add(dimensionExpression.getDimension());
		}

		// The sorted set removes repeated levels and orders them ascending, which the parent check
		// in LevelIterator needs to compare each level with the one above.
		Set<Number> levelSet = new TreeSet<Number>();
		for (int n = 1; n < countParameters(); n++) {
			Iterator<?> levelResult = getParameter(n).calc(process, matrix, filter);
			while (levelResult.hasNext()) {
				Number level = (Number) levelResult.next();
				// Null level values are ignored.
				if (level != null) {
					levelSet.add(level);
				}
			}
		}

		// Check for undefined levels
		if (levelSet.size() == 0) {
			return new EmptyIterator<Key>();
		}

		List<Iterator<Key>> result = new ArrayList<Iterator<Key>>();
		for (Dimension dimension : dimensions) {
			LevelIterator iterator = new LevelIterator(dimension, createLevelArray(dimension, levelSet));
			// Dimensions yielding no key are left out of the chain, for example when every
			// requested level is at or beyond the dimension's depth, which gives an empty level
			// array.
			if (iterator.hasNext()) {
				result.add(iterator);
			}
		}

		if (result.size() == 0) {
			// No dimension yielded any key
			return new EmptyIterator<Key>();
		}

		return new MultipleIterator<Key>(result);
	}

	/**
	 * Keeps only levels below the dimension's depth and preserves the ascending order of the set;
	 * levels {1, 2, 5} on a dimension of depth 3 give [1, 2].
	 */
	private int[] createLevelArray(Dimension dimension, Set<Number> levels) {
		// Levels not below the depth of a dimension are without any
		// meaning for this dimension
		List<Number> reducedLevels = new ArrayList<Number>();
		for (Number level : levels) {
			if (level != null) {
				if (level.intValue() < dimension.getDepth()) {
					reducedLevels.add(level);
				}
			}
		}

		int[] result = new int[reducedLevels.size()];
		for (int n = 0; n < reducedLevels.size(); n++) {
			Number level = reducedLevels.get(n);
			result[n] = level.intValue();
		}
		return result;
	}
}
