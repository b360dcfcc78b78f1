package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.AggregatedMember;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.olap4j.OlapException;

/**
 * Rewrites an ordered set into a hierarchy of totals. calc reads the whole source eagerly, taking
 * the first member of each Position. A stack of AggregatedMembers tracks the chain of enclosing
 * keys seen so far. Every keyed member is pushed as an aggregation and also recorded as a
 * descendant in each enclosing stack entry. A second pass turns aggregations that collected no
 * descendants back into SingleMembers. The returned iterator yields Members rather than Positions.
 */
public class VisualTotalsFunction extends BasicMdxFunction {

	private static class VisualTotalsExpression implements Expression {

		Expression source;
		Expression pattern;

		public VisualTotalsExpression(Expression source, Expression pattern) {
			this.source = source;
		}

		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
			try {
				String pattern = "*";

				Stack<AggregatedMember> aggregations = new Stack<AggregatedMember>();
				List<Member> result = new ArrayList<Member>();
				Iterator<?> i = source.calc(process, matrix, filter);
				while (i.hasNext()) {
					Position pos = (Position) i.next();
					Member member = pos.get(0);
					Key key = member.getKey();
					// Members without a key pass through unchanged and leave the stack as it is.
					if (key == null) {
						result.add(member);
						continue;
					}

					// The stack is scanned from the bottom. At the first entry that has the same
					// key, or that this key is not a child of, the stack is cut back to that
					// entry's depth, and scanning stops.
					for (int n = 0; n < aggregations.size(); n++) {
						AggregatedMember agg = aggregations.get(n);
						Key parent = agg.getKey();
						if (key.equals(parent) || !key.isChildOf(parent)) {
							aggregations.setSize(n);
							break;
						}

						// Mark as aggregation
						agg.addAggregationKey(key);

						// Outer aggregations no longer count this parent itself
						for (int n2 = 0; n2 < n; n2++) {
							// Example: for P, C, G where C is a child of P and G a child of both,
							// P first gains C. Then, for G, P gains G, C gains G, and P loses C,
							// so P and C each end with {G}.
							AggregatedMember agg2 = aggregations.get(n2);
							agg2.removeAggregationKey(parent);
						}
					}

					// The member becomes the new innermost level, so later keys are tested against
					// it last.
					AggregatedMember agg = new AggregatedMember(key, new ArrayList<Key>());
					aggregations.add(agg);

					// All, preliminary as aggregation
					result.add(agg);
				}

				// Aggregations without children become single members
				List<Object> result2 = new ArrayList<Object>();
				for (Member member : result) {
					if (!(member instanceof AggregatedMember)) {
						result2.add(member);
						continue;
					}

					AggregatedMember agg = (AggregatedMember) member;
					// An aggregation with at least one collected key stays an aggregation. One
					// with none, such as a leaf or a key followed only by non-children, becomes a
					// SingleMember of the same key.
					if (agg.getAggregationKeys().size() > 0) {
						result2.add(member);
						continue;
					}

					Member sMember = new SingleMember(agg.getKey());
					result2.add(sMember);
				}

				return result2.iterator();
			} catch (IOlapException e) {
				// IOlapException from the key and member calls is rethrown unchecked rather than
				// as the declared OlapException.
				throw new RuntimeException(e);
			}
		}

	}

	private Argument[] ARGUMENTS = new Argument[] { new Argument(Expression.TYPE_SET, false) };

	@Override
	public String getName() {
		return "VisualTotals";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> params) throws OlapException {
		Expression patternExpression = null;
		if (params.size() > 1) {
			patternExpression = params.get(1);
		}
		return new VisualTotalsExpression(params.get(0), patternExpression);
	}

}
