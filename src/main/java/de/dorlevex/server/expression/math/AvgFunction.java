/*
 * Averages every non-null number across all parameters into one double, returned as an iterator of
 * at most one element.
 */
package de.dorlevex.server.expression.math;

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

public class AvgFunction extends BasicMathFunction {

	public AvgFunction(Model model, Signature decl) {
		super(model, decl);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		double value = 0;
		int count = 0;
		// All parameters are pooled rather than averaged separately: (1, null, 2) and (6) give 9 /
		// 3 = 3.0.
		for (int n = 0; n < countParameters(); n++) {
			Iterator<Number> i = (Iterator<Number>) getParameter(n).calc(process, matrix, filter);
			while (i.hasNext()) {
				Number number = i.next();
				if (number != null) {
					value += number.doubleValue();
					count++;
				}
			}
		}
		List<Double> result = new ArrayList<Double>();
		// With no non-null values the iterator is empty rather than holding zero, which also
		// avoids dividing by a zero count.
		if (count > 0)
			result.add(new Double(value / count));
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}

}
