/*
 * Divides every value of the first parameter by the first value of the second, producing a list of
 * doubles or nulls. The divisor is read before the dividend parameter is evaluated.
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
import de.dorlevex.util.collection.EmptyIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DivFunction extends BasicMathFunction {

	public DivFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		double divisor = 0;
		Iterator<?> result2 = getParameter(1).calc(process, matrix, filter);
		// An empty divisor gives an empty result and a null divisor gives a NullIterator, in both
		// cases without evaluating the first parameter; extra divisor values are ignored after a
		// warning.
		if (!result2.hasNext())
			return new EmptyIterator<Object>();
		else {
			Object o2 = result2.next();
			if (o2 == null)
				return new NullIterator<Object>();
			divisor = ((Number) o2).doubleValue();
			if (result2.hasNext())
				Log.warn("More than one dividend arguments used in expression '" + this + "'");
		}
		List<Double> result = new ArrayList<Double>();
		Iterator<?> result1 = getParameter(0).calc(process, matrix, filter);
		while (result1.hasNext()) {
			Object o1 = result1.next();
			// Nulls, non-numbers and a zero divisor each produce null at that position, so 6,
			// null, 9 divided by 3 gives 2.0, null, 3.0.
			if (o1 == null || !(o1 instanceof Number))
				result.add(null);
			else {
				Number number1 = (Number) o1;
				if (divisor != 0)
					result.add(number1.doubleValue() / divisor);
				else
					result.add(null);
			}
		}
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}

}
