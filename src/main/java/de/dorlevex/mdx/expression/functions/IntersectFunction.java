/*
 * Implements Intersect over any number of set arguments. The first set is read in full. Each later
 * set keeps only those of its positions already in the running list, which then replaces that
 * list. The result follows the order of the last set evaluated, and duplicates within a later set
 * are kept. With no arguments an empty iterator is returned.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

/**
 * Function <code>Intersect</code>.
 * 
 *
 */
public class IntersectFunction extends BasicMdxFunction {

	private class IntersectExpression implements Expression {

		private List<Expression> args;
		
		/**
		 * Standard ctor.
		 * 
		 * @param args
		 */
		public IntersectExpression(List<Expression> args) {
			this.args = args;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) throws OlapException {
			List<Object> positions = null;
			for (Expression exp : args) {
				List<Object> newPositions = new ArrayList<Object>();
				if (positions == null) {
					Iterator<?> i = exp.calc(
							process,
							pivot, 
							filter);
					while (i.hasNext()) {
						Position pos = (Position) i.next();
						newPositions.add(pos);
					}
				} else {
					Iterator<?> i = exp.calc(
							process,
							pivot, 
							filter);
					while (i.hasNext()) {
						Position pos = (Position) i.next();
						// Membership uses List.contains and Position equals, which is a linear
						// scan for each position. Example: {x, y, z} then {z, x, w} gives z, x.
						if (positions.contains(pos)) {
							newPositions.add(pos);
						}
					}
				}
				positions = newPositions;
			}
			// Still null only when args is empty.
			if (positions == null) {
				positions = new ArrayList<Object>();
			}
			return positions.iterator();
		}

	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false), 
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "Intersect";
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
		return new IntersectExpression(args);
	}

}
