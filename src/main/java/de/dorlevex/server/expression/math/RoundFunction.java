/*
 * Rounds each value of the first argument to the number of decimal digits given by the second,
 * lazily through a wrapping iterator. The digit count is evaluated once per call, and a null count
 * yields a null result.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;
import java.util.List;

public class RoundFunction extends BasicMathFunction {
	public static class RoundIterator extends BasicIteratorWrapper<Number> {
		private int digits;

		public RoundIterator(Iterator<?> iterator, int digits) {
			super(iterator);
			this.digits = digits;
		}

		public Number next() {
			Object element = getNext();
			if (element == null) {
				return null;
			}
			// A non-numeric element becomes null instead of raising a cast error.
			if (!(element instanceof Number)) {
				return null;
			}
			Number n = (Number) element;
			double doubleValue = n.doubleValue();
			// Zero and negative digit counts both round to a whole number returned as a Long. A
			// count of -1 does not round to tens, so 125.6 gives 126.
			if (digits <= 0) {
				return new Long(Math.round(doubleValue));
			}
			double exp = Math.pow(10, digits);
			// Scales up, rounds half up, then scales back. With 2 digits, 3.14159 becomes 314.159,
			// then 314, then 3.14.
			return new Double((Math.round(doubleValue * exp) / exp));
		}
	}

	public RoundFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Long digits = ExpressionHelper.evalInt(process, getParameter(1), matrix, filter);
		if (digits == null) {
			return createNullResult();
		}

		Iterator<?> values = getParameter(0).calc(process, matrix, filter);
		return new RoundIterator(values, digits.intValue());
	}
	
	/**
	 * Integer only when the digit count is a constant of 0 or less, as other counts give Doubles.
	 */
	@Override
	public ExpressionType calcReturnType() {
		Expression digits = getParameter(1);
		// A digit expression that is not constant, or a constant holding several values, falls
		// back to double because its value cannot be known before evaluation.
		if (digits instanceof ConstValueExpression) {
			List<Object> values = ((ConstValueExpression) digits).getValues();
			if (values.size() == 1 && values.get(0) instanceof Number && ((Number) values.get(0)).longValue() <= 0) {
				return Expression.TYPE_INTEGER;
			}
		}
		return Expression.TYPE_DOUBLE;
	}
}
