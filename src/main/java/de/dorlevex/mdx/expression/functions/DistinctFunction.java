/*
 * Registers the MDX Distinct function as one set argument whose parse delegates entirely to
 * JoinFunction.JoinExpression with its flag set to true.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;

import java.util.List;

/**
 * 
 * <code>Distinct</code> function. 
 * Is just a wrapper for {@link JoinFunction}.
 * 
 */
public class DistinctFunction extends BasicMdxFunction {

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false)
	};

	@Override
	public String getName() {
		return "Distinct";
	}

	public int getReturnType() {
		return Expression.TYPE_SET;
	}

	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}

	@Override
	public Expression parse(List<Expression> args) {
		// The argument count is not checked here; the whole list is passed on.
		return new JoinFunction.JoinExpression(args, true);
	}

}
