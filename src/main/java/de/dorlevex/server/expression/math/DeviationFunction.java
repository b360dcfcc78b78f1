/*
 * Computes the relative change from each value of the first parameter to the paired value of the
 * second. Elements are paired by position, and pairing stops at the shorter list. Results are
 * collected eagerly into a list of doubles.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviationFunction extends BasicMathFunction {

	public DeviationFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<Number> result1 = (Iterator<Number>) getParameter(0).calc(process, matrix, filter);
		Iterator<Number> result2 = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
		List<Number> result = new ArrayList<Number>();
		double v;
		while (result1.hasNext() && result2.hasNext()) {
			Number number1 = result1.next();
			Number number2 = result2.next();
			// If both values are null the result is null; a single null counts as 0.
			if (number1 == null && number2 == null)
				result.add(null);
			else {
				if (number1 == null)
					number1 = new Double(0);
				if (number2 == null)
					number2 = new Double(0);
				// Equal values give 0. A zero base gives the sign of the second value, e.g. 0 and
				// -5 give -1.
				if (number1.doubleValue() == number2.doubleValue())
					result.add(new Double(0));
				else if (number1.doubleValue() == 0)
					result.add(new Double(number2.doubleValue() < 0 ? -1 : 1));
				else {
					// Dividing by the absolute base keeps the direction of the change: 100 to 120
					// gives 0.2, and -50 to -25 gives 0.5.
					v = (number2.doubleValue() - number1.doubleValue()) / Math.abs(number1.doubleValue());
					result.add(new Double(v));
				}
			}
		}
		// Unpaired trailing values are dropped and only reported at debug level.
		if (result1.hasNext() || result2.hasNext())
			Log.debug("DEVIATION-arguments have different size (" + " exp = " + this + ", v1 = " + result1 + ", v2 = "
					+ result2 + " )");
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}

}
