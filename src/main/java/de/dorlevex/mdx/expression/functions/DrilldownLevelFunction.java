/*
 * Expands a set by one hierarchy level. calc reads the optional count and level, collects the keys
 * of the set's first members, and feeds them to a lazy iterator. That iterator emits each key and,
 * after every key on the chosen level, the children one level below it. With a value expression
 * those children are ordered by value and cut to the count first. Plain DrilldownLevel sets no
 * count and no value, while the Top and Bottom subclasses supply both and differ only in the
 * descending flag.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Object2TupleExpression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.olap4j.OlapException;

/**
 * Function <code>DrilldownLevel</code>.
 * 
 */
public class DrilldownLevelFunction extends BasicMdxFunction {

	/**
	 * Expression for <code>DrilldownLevel</code>.
	 * Is called by subclass {@link DrilldownLevelTopFunction}
	 * and by {@link DrilldownLevelBottomFunction}.
	 * 
	 */
	static class DrilldownLevelExpression implements Expression {

		protected Expression memberExpression;
		protected Expression countExpression;
		protected Expression levelExpression;
		protected Expression valueExpression;
		/**
		 * True makes functionalSort put the highest values first (passed by the Top variant);
		 * false keeps them lowest first.
		 */
		private boolean descending;

		/**
		 * Lookahead iterator: next holds the element to return, and children holds the pending
		 * children of the last key that matched the level. Those children are drained before the
		 * next input key is read.
		 */
		private class DrilldownLevelIterator implements Iterator<Key> {

			private IOlapProcess process;
			private Matrix pivot;
			private Filter filter;
			private Iterator<Key> keys;
			private Iterator<Key> children;
			private Key next;
			private int level;
			/**
			 * Maximum number of sorted children per key; only used when a value expression is
			 * present, and zero or less keeps all.
			 */
			private int limit;
			
			/**
			 * Standard ctor.
			 * 
			 * @param pivot
			 * @param filter
			 * @param keys
			 * @param level
			 * @param limit
			 */
			public DrilldownLevelIterator(IOlapProcess process, Matrix pivot, Filter filter, Iterator<Key> keys,
					int level, int limit) {
				this.process = process;
				this.pivot = pivot;
				this.filter = filter;
				this.keys = keys;
				this.level = level;
				this.limit = limit;
				// Prefetches the first element so hasNext is correct before the first next call.
				findNext();
			}

			@Override
			public boolean hasNext() {
				if (next != null) {
					return true;
				}
				return false;
			}

			@Override
			public Key next() {
				Key key = next;
				findNext();
				return key;
			}

			@Override
			public void remove() {
			}
			
			private void findNext() {
				try {
					// Cleared first so that running out of both children and keys leaves next null
					// and ends the iteration.
					next = null;
					if (children != null && children.hasNext()) {
						next = children.next();
					} else {
						if (keys.hasNext()) {
							next = keys.next();
							// Only keys exactly on the drill level get children; the key itself is
							// emitted now and its children on the following calls.
							if (next.getLevel() == level) {
								children = new RelativeLevelExpression.RelativeLevelIterator(process, 
										Collections.singletonList(next).iterator(), level + 1);
								if (valueExpression != null) {
									// With a value expression all children of this key are
									// evaluated, sorted and limited here, before any of them is
									// emitted.
									children = functionalSort(
											process,
											children, 
											filter, 
											pivot, 
											limit);
								}
							}
						}
					}
				} catch (Exception e) {
					// Checked failures are rethrown unchecked because Iterator methods cannot
					// declare them.
					throw new RuntimeException(e);
				}
			}

		}

		/**
		 * Standard ctor.
		 * 
		 * @param memberExpression
		 * @param countExpression
		 * @param levelExpression
		 * @param valueExpression
		 * @param descending
		 */
		public DrilldownLevelExpression(Expression memberExpression,
				Expression countExpression, 
				Expression levelExpression,
				Expression valueExpression,
				boolean descending) {
			this.memberExpression = memberExpression;
			this.countExpression = countExpression;
			this.levelExpression = levelExpression;
			this.valueExpression = valueExpression;
			this.descending = descending;
		}

		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) {
			try {
				int count = 0;
				// Only the first value of the count expression is used; without one the count
				// stays 0, which later means no limit.
				if (countExpression != null) {
					Number n = (Number) countExpression.calc(
							process,
							pivot, 
							filter).next();
					count = n.intValue();
				}
	
				// -1 marks that no level was given; a level expression that yields nothing also
				// leaves it at -1.
				int depth = -1;
				if (levelExpression != null) {
					Iterator<?> levelIterator = levelExpression.calc(
							process,
							pivot, 
							filter);
					if (levelIterator.hasNext()) {
						Level level = (Level) levelIterator.next();
						depth = level.getDepth();
					}
				}
	
				List<Key> result = new ArrayList<Key>();
				int maxLevel = 0;
				Iterator<?> i = memberExpression.calc(
						process,
						pivot, 
						filter);
				while (i.hasNext()) {
					Position pos = (Position) i.next();
					Member member = pos.get(0);
					Key key = member.getKey();
					if (key != null) {
						result.add(key);
						maxLevel = Math.max(maxLevel, key.getLevel());
					}
				}
				// Without a level the deepest input level is drilled. For example, keys on levels
				// 1, 2 and 2 give level 2, so only the two level-2 keys get children. An empty set
				// gives level 0 and an empty result.
				int usedLevel = depth;
				if (usedLevel == -1) {
					usedLevel = maxLevel;
				}
				
				Iterator<?> keyIterator = new DrilldownLevelIterator(
						process,
						pivot, 
						filter, 
						result.iterator(), 
						usedLevel,
						count);
				return new Object2TupleExpression.Object2TupleIterator(keyIterator);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Orders keys by the value of valueExpression under a filter narrowed to each key,
		 * ascending, then reverses for descending and keeps the first limit keys. Keys without a
		 * value are dropped, and ties keep input order before reversal. Example: A=5, B=3, C=5,
		 * descending, limit 2 gives B, A, C, then C, A, B, then C, A.
		 */
		private Iterator<Key> functionalSort(
				IOlapProcess process,
				Iterator<Key> inputKeys, 
				Filter filter, 
				Matrix pivot,
				long limit) throws IOlapException, OlapException {
			// Values must be mutually comparable, since the TreeSet throws ClassCastException for
			// a mix such as numbers and strings.
			TreeSet<Object> sortedValues = new TreeSet<Object>();
			Map<Object, Collection<Key>> sortedKeys = new HashMap<Object, Collection<Key>>();
			while (inputKeys.hasNext()) {
				pivot.checkInterrupt();
				Key key = inputKeys.next();
				if (key != null) {
					Filter keyFilter = new Filter(filter, key);
					Object value = null;
					Iterator<?> values = valueExpression.calc(
							process,
							pivot, 
							keyFilter);
					if (values.hasNext()) {
						value = values.next();
						if (value != null && value instanceof Number) {
							Number numberValue = (Number) value;
							// Numbers are turned into Double so that equal values of different
							// numeric types share one TreeSet entry and one map group.
							value = new Double(numberValue.doubleValue());
						}
						if (values.hasNext()) {
							throw new IOlapException(
									"Ambigous sort value " + values.next() + " at " + filter);
						}
					}
					if (value != null) {
						sortedValues.add(value);
						Collection<Key> keys = sortedKeys.get(value);
						if (keys == null) {
							keys = new ArrayList<Key>();
							sortedKeys.put(value, keys);
						}
						keys.add(key);
					}
				}
			}
			List<Key> result = new ArrayList<Key>();
			for (Object value : sortedValues) {
				pivot.checkInterrupt();
				Collection<Key> keys = sortedKeys.get(value);
				result.addAll(keys);
			}
			pivot.checkInterrupt();
			if (descending) {
				// The whole list is flipped, so tied keys end up in reverse input order as well.
				List<Key> reversedResult = new ArrayList<Key>();
				for (int n = result.size() - 1; n >= 0; n--) {
					reversedResult.add(result.get(n));
				}
				result = reversedResult;
			}
			pivot.checkInterrupt();
			if (limit > 0) {
				List<Key> limitedResult = new ArrayList<Key>();
				for (int n = 0; n < Math.min(limit, result.size()); n++) {
					limitedResult.add(result.get(n));
				}
				result = limitedResult;
			}
			return result.iterator();
		}

	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false),
			new Argument(Expression.TYPE_LEVEL, true),
			new Argument(Expression.TYPE_NUMERIC, true)
	};

	@Override
	public String getName() {
		return "DrilldownLevel";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> args) {
		// The level argument is optional; with only a set, the set's deepest level is drilled.
		// Count and value stay null, so children come unsorted and unlimited.
		Expression levelExpression = null;
		if (args.size() >= 2) {
			levelExpression = args.get(1);
		}
		return new DrilldownLevelExpression(
				args.get(0), 
				null, 
				levelExpression, 
				null, 
				false);
	}

}
