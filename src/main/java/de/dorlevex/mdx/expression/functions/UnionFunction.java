/*
 * Union takes exactly two set arguments and builds a distinct JoinExpression. The result keeps the
 * first occurrence of each element and drops later duplicates.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;

import java.util.List;

public class UnionFunction extends BasicMdxFunction {

	private Argument[] ARGUMENTS = new Argument[] { 
			new Argument(Expression.TYPE_SET, false),
			new Argument(Expression.TYPE_SET, false)
			};
	
	@Override
	public String getName() {
		return "Union";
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
		// Example: Union({A, B}, {B, C}) yields A, B, C.
		return new JoinFunction.JoinExpression(args, true);
	}
	
}
