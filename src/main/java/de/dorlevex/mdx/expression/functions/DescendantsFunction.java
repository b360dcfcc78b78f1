/*
 * Implements the MDX Descendants function by reusing the children iteration. parse accepts exactly
 * one set expression and wraps it. Each calc evaluates that set and hands its iterator to
 * ChildrenFunction.ChildrenIterator, so the result is whatever that iterator yields for the set.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

/**
 * 
 * <code>Descendants</code> function. 
 * Is just a wrapper for {@link ChildrenFunction}.
 * 
 *
 */
public class DescendantsFunction extends BasicMdxFunction {

	private static class DescendantsExpression implements Expression {
		
		Expression source;
		
		public DescendantsExpression(Expression source) {
			this.source = source;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix pivot, Filter filter) throws OlapException {
			// The source set is evaluated again on every calc with the given process, pivot and
			// filter, so the result follows the current filter.
			return new ChildrenFunction.ChildrenIterator(source.calc(process, pivot, filter));
		}
		
	}

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "Descendants";
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> args) throws OlapException {
		if (args.size() != 1) {
			throw new IllegalArgumentException();
		}
		return new DescendantsExpression(args.get(0));
	}

}
