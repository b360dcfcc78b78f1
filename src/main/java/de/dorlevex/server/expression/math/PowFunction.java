/*
 * Raises each value of the first argument to one exponent taken from the second argument. This
 * happens lazily through a wrapping iterator, so each power is computed only as the result is
 * consumed.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;
import java.util.List;

public class PowFunction extends BasicMathFunction {
	public static class PowIterator extends BasicIteratorWrapper<Double> {
		/**
		 * The exponent is shared by every element and fixed when the iterator is built.
		 */
		private Number _power;

		public PowIterator(Iterator<?> iterator, Number power) {
			super(iterator);
			_power = power;
		}

		@Override
		public Double next() {
			Number n = (Number) getNext();
			// A null base stays null instead of failing in doubleValue.
			if (n == null) {
				return null;
			}
			double doubleValue = n.doubleValue();
			// Math.pow follows IEEE rules, so a negative base with a fractional exponent gives
			// NaN; for example, -8 to the power 1/3.
			return new Double(Math.pow(doubleValue, _power.doubleValue()));
		}
	}

	public PowFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<?> powerValues = buildList(getParameter(1).calc(process, matrix, filter), matrix);
		// No exponent value yields an empty result and a null exponent yields a null result. Both
		// cases are checked before the base argument is evaluated.
		if (powerValues.size() == 0) {
			return createEmptyResult();
		}
		// Only the first exponent value is used.
		Number power = (Number) powerValues.get(0);
		if (power == null) {
			return createNullResult();
		}

		Iterator<?> result = getParameter(0).calc(process, matrix, filter);

		return new PowIterator(result, power);
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_NUMBER;
	}
}
