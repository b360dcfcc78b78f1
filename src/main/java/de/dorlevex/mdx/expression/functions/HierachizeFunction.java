package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.olap4j.OlapException;

/**
 * Function <code>Hierarchize</code>.
 * 
 *
 */
public class HierachizeFunction extends BasicMdxFunction {

	/**
	 * Orders positions element by element, so that parents come before their children and siblings
	 * follow their position.
	 */
	private static class HComparator implements Comparator<Position> {

		/**
		 * Compares two positions element wise.
		 * Postition {Products, Cars, Mustang} (length 3) would be minor
		 * than {Products, Cars, Mustang, Boss302} (length 4).  
		 */
		@Override
		public int compare(Position o1, Position o2) {
			// Only the shared prefix is compared first. A shorter position that matches the prefix
			// sorts before a longer one.
			int len = Math.min(o1.size(), o2.size());
			
			// first, compare the positions
			for (int n = 0; n < len; n++) {
				int c = compare(o1.get(n), o2.get(n));
				if (c != 0) {
					return c;
				}
			}
			
			// length as last argument
			if (o1.size() < o2.size()) {
				return -1; 
			}
			if (o2.size() < o1.size()) {
				return 1; 
			}
			
			return 0;
		}
		
		/**
		 * Compares two members. 
		 * Members without key (like "All") cannot be compared.
		 * 
		 * @param m1
		 * @param m2
		 * @return int
		 */
		public int compare(Member m1, Member m2) {
			Key k1 = m1.getKey();
			Key k2 = m2.getKey();
			if (k1 == null && k2 == null) {
				// A member without a key cannot be ordered, so it ends the whole sort with an
				// exception.
				throw new IllegalArgumentException();
			}
			if (k1 == null) {
				throw new IllegalArgumentException();
			}
			if (k2 == null) {
				throw new IllegalArgumentException();
			}
			return compare(k1, k2);
		}
		
		/**
		 * Compares two keys. A parent is always minor than its children.
		 * 
		 * @param k1
		 * @param k2
		 * @return int
		 */
		public int compare(Key k1, Key k2) {
			try {
				Dimension d1 = k1.getDimension();
				Dimension d2 = k2.getDimension();
				
				// first step: compare dimensions
				int c = d1.compareTo(d2);
				if (c != 0) {
					return c;
				}
				
				int l1 = k1.getLevel();
				int l2 = k2.getLevel();
	
				if (k1.equals(k2)) {
					// is equal
					return 0;
				}
				
				// A parent sorts before its direct child.
				if (k2.isChildOf(k1)) {
					return -1;
				}
				
				if (k1.isChildOf(k2)) {
					return 1;
				}
				
				if (l1 == l2) {
					Key p1 = k1.getParent();
					Key p2 = k2.getParent();
					if (p1.equals(p2)) {
						// same parent, same level: compare position
						return k1.getPosition() - k2.getPosition();
					}
					// compare parents  
					return compare(p1, p2);
				}
				
				// descend
				if (l1 > l2) {
					// The deeper key is lifted one level until both keys are at the same level, so
					// a subtree sorts with its ancestor's siblings.
					return compare(k1.getParent(), k2);
				}
				if (l1 < l2) {
					return compare(k1, k2.getParent());
				}
				// not possible
				return 0;

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
	}

	public static class HierarchizeExpression implements Expression {
		
		private Expression members;

		/**
		 * Standard ctor.
		 * 
		 * @param members an expression that returns an iterator with members
		 *                or positions
		 */
		public HierarchizeExpression(Expression members) {
			this.members = members;
		}

		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) throws OlapException {
			// The TreeSet drops positions that compare equal, so duplicate positions appear only
			// once in the result.
			Set<Position> sortedKeys = new TreeSet<Position>(new HComparator());
			Iterator<?> memberIterator = members.calc(
					process,
					pivot, 
					filter);
			while (memberIterator.hasNext()) {
				Object o = memberIterator.next();
				// Single members are wrapped as one-element positions. Elements of any other type
				// are skipped.
				if (o instanceof Member) {
					sortedKeys.add(new Position((Member) o));
				} else if (o instanceof Position) {
					Position position = (Position) o;
					sortedKeys.add(position);
				}
			}
			return sortedKeys.iterator();
		}

	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "Hierarchize";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> args) throws OlapException {
		return new HierarchizeExpression(args.get(0));
	}

}
