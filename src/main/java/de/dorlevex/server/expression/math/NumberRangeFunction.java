/*
 * Builds a list of evenly spaced doubles from the MIN, MAX and STEP arguments. It counts up when
 * MIN is at most MAX and down otherwise, and MAX itself is never included.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NumberRangeFunction extends BasicMathFunction {
	public NumberRangeFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		double min = getDouble(process, 0, "MIN", matrix, filter);
		double max = getDouble(process, 1, "MAX", matrix, filter);
		// The sign of STEP is dropped, so the direction comes only from comparing MIN and MAX. A
		// STEP of -1 behaves the same as a STEP of 1.
		double step = Math.abs(getDouble(process, 2, "STEP", matrix, filter));

		if (step == 0) {
			throw new IOlapError("Invalid step-size " + step);
		}
		
		List<Number> result = new ArrayList<Number>();
		if (min <= max) {
			// Example: MIN 1, MAX 3, STEP 0.5 yields 1.0, 1.5, 2.0, 2.5. Equal MIN and MAX yield
			// an empty list.
			for (double n = min; n < max; n += step) {
				result.add(new Double(n));
			}
		} else {
			// Example: MIN 3, MAX 1, STEP 1 yields 3.0 and 2.0.
			for (double n = min; n > max; n -= step) {
				result.add(new Double(n));
			}
		}
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}
}
