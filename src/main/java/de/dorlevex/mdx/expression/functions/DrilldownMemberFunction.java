/*
 * Implements DrilldownMember. The second set is reduced to a set of keys, then the first set is
 * walked in order. Each member is emitted, followed by all of its direct children as SingleMember
 * objects when its key is in that set. Only the first member of every position is used, so tuples
 * collapse to single members. The whole result is built in a list and then wrapped in
 * Object2TupleIterator.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Object2TupleExpression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Function <code>DrilldownMember</code>.
 * 
 *
 */
public class DrilldownMemberFunction extends BasicMdxFunction {

	private static class DrilldownMemberExpression implements Expression {

		private List<Expression> args;
		
		/**
		 * Standard ctor.
		 * 
		 * @param args
		 */
		public DrilldownMemberExpression(List<Expression> args) {
			this.args = args;
		}

		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) {
			try {
				Set<Key> drilldownKeys = new HashSet<Key>();
				{
					// Keys are collected first so that the main pass can test membership with hash
					// lookups; keyless members are skipped.
					Iterator<?> i = args.get(1).calc(
							process,
							pivot, 
							filter);
					while (i.hasNext()) {
						Position pos = (Position) i.next();
						Key key = pos.get(0).getKey();
						if (key != null) {
							drilldownKeys.add(key);
						}
					}
				}
				List<Member> members = new ArrayList<Member>();
				{
					Iterator<?> i = args.get(0).calc(
							process,
							pivot, 
							filter);
					while (i.hasNext()) {
						Position pos = (Position) i.next();
						Member member = pos.get(0);
						members.add(member);
						Key key = member.getKey();
						// Drilling goes one level only and is not repeated for the added children.
						// Example: first set {Cars, Bikes}, second {Cars} gives Cars, the children
						// of Cars, then Bikes.
						if (key != null && drilldownKeys.contains(key)) {
							Iterator<Key> children = key.getChildrenIterator(process);
							while (children.hasNext()) {
								members.add(new SingleMember(children.next()));
							}
						}
					}
				}
				Iterator<Member> i = members.iterator();
				return new Object2TupleExpression.Object2TupleIterator(i);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false), 
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "DrilldownMember";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> args) {
		return new DrilldownMemberExpression(args);
	}

}
