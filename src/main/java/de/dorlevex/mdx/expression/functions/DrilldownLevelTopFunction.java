/*
 * Registers DrilldownLevelTop as a DrilldownLevel variant that takes a set, a count, a level and a
 * sort value. It builds the shared DrilldownLevelExpression with descending true, so drilled
 * children come out highest value first.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;

import java.util.List;

/**
 * 
 * <code>DrilldownLevelTop</code> function. 
 * Is just a wrapper for {@link DrilldownLevelFunction}.
 * 
 *
 */
public class DrilldownLevelTopFunction extends DrilldownLevelFunction {

	private Argument[] ARGUMENTS = new Argument[] {
			new Argument(Expression.TYPE_SET, false),
			new Argument(Expression.TYPE_NUMERIC, false),
			new Argument(Expression.TYPE_LEVEL, false),
			new Argument(Expression.TYPE_NUMERIC, false)
	};

	@Override
	public String getName() {
		return "DrilldownLevelTop";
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
		// All four arguments are read by index, so a call with fewer than four throws
		// IndexOutOfBoundsException.
		Expression memberExpression = args.get(0);
		Expression countExpression = args.get(1);
		Expression levelExpression = args.get(2);
		Expression valueExpression = args.get(3);
		return new DrilldownLevelExpression(
				memberExpression,
				countExpression,
				levelExpression,
				valueExpression,
				true);
	}

}
