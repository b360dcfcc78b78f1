/*
 * Implements Except. calc puts the first members of the second set into a HashSet, then returns a
 * lazy ExceptIterator over the first set that skips each position whose first member is in that
 * set. The comparison relies on Member equals and hashCode and looks only at the first member of a
 * position. The first set is not deduplicated, so repeated positions survive when they are not
 * excluded.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.olap4j.OlapException;

/**
 * Function <code>Except</code>.
 * 
 *
 */
public class ExceptFunction extends BasicMdxFunction {

	/**
	 * Lookahead filter: the constructor and every next call run findNext, which leaves next null
	 * once no further surviving position exists.
	 */
	private static class ExceptIterator implements Iterator<Object> {

		private Set<Member> members;
		private Iterator<?> iterator;
		private Position next;
		
		/**
		 * Standard ctor.
		 * 
		 * @param members
		 * @param iterator
		 */
		public ExceptIterator(Set<Member> members, Iterator<?> iterator) {
			this.members = members;
			this.iterator = iterator;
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
		public Object next() {
			Position pos = next;
			findNext();
			return pos;
		}

		@Override
		public void remove() {
		}

		private void findNext() {
			next = null;
			while (iterator.hasNext()) {
				Position pos = (Position) iterator.next();
				// Example: first set {A, B, C} and second set {B} yield A, then C.
				if (!members.contains(pos.get(0))) {
					next = pos;
					break;
				}
			}
		}

	}

	private class ExceptExpression implements Expression {

		private List<Expression> args;

		/**
		 * Standard ctor.
		 * 
		 * @param args
		 */
		public ExceptExpression(List<Expression> args) {
			this.args = args;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) throws OlapException {
			// The second set is evaluated in full before the first, because the exclusion set must
			// be complete before filtering starts.
			Iterator<?> i = args.get(1).calc(
					process,
					pivot, 
					filter);
			Set<Member> members = new HashSet<Member>();
			while (i.hasNext()) {
				Position pos = (Position) i.next();
				members.add(pos.get(0));
			}
			i = args.get(0).calc(
					process,
					pivot, 
					filter);
			return new ExceptIterator(members, i);
		}
		
	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false), 
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "Except";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	public int getReturnType() {
		return Expression.TYPE_SET;
	}

	@Override
	public Expression parse(List<Expression> args) {
		return new ExceptExpression(args);
	}

}
