/*
 * Declares a function with the same layout as the other set functions here: a nested expression
 * holding a member expression and a nullable Integer limit, an argument array, and name, argument
 * and parse methods. The constructor and every method body throw java.lang.Error. Because Error is
 * not a subclass of Exception, handlers that catch OlapException or IOlapException do not
 * intercept it.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

// The order function is unavailable: every entry point fails with an Error.
public class OrderFunction extends BasicMdxFunction {

	private static class OrderExpression implements Expression {

		private Expression members;
		private Integer limit;

		public OrderExpression(Expression members, Integer limit) {
			throw new Error("Unresolved compilation problems: \n\tThe import de.dorlevex.mdx.expression.LevelExpression cannot be resolved\n\tThe type OrderFunction.OrderExpression must implement the inherited abstract method Expression.calc(IOlapProcess, Matrix, Filter)\n\tThe method getParameter(int) is undefined for the type OrderFunction.OrderExpression\n\tLevelExpression cannot be resolved to a type\n\tLevelExpression cannot be resolved to a type\n\tDrilldownLevelExpression cannot be resolved to a type\n");
		}

		@Override
		public int getReturnType() {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) {
			throw new Error("Unresolved compilation problem: \n");
		}

		public Iterator<Object> iterator() {
			throw new Error("Unresolved compilation problem: \n");
		}

		private List<Key> functionalSort(IOlapProcess process, List<Key> keys, Filter filter, Matrix matrix, long limit, boolean sort) throws IOlapException {
			throw new Error("Unresolved compilation problem: \n\tThe method getParameter(int) is undefined for the type OrderFunction.OrderExpression\n");
		}

	}

	private Argument[] ARGUMENTS;

	public OrderFunction() {
		throw new Error("Unresolved compilation problems: \n\tThe import de.dorlevex.mdx.expression.LevelExpression cannot be resolved\n\tThe type OrderFunction.OrderExpression must implement the inherited abstract method Expression.calc(IOlapProcess, Matrix, Filter)\n\tThe method getParameter(int) is undefined for the type OrderFunction.OrderExpression\n\tLevelExpression cannot be resolved to a type\n\tLevelExpression cannot be resolved to a type\n\tDrilldownLevelExpression cannot be resolved to a type\n");
	}

	@Override
	public String getName() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public Argument[] getArguments() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public Expression parse(List<Expression> args) {
		throw new Error("Unresolved compilation problems: \n\tLevelExpression cannot be resolved to a type\n\tLevelExpression cannot be resolved to a type\n\tDrilldownLevelExpression cannot be resolved to a type\n");
	}

}
