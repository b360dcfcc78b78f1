/*
 * Computes one percentile over the numeric values of the first argument and returns it as a
 * single-element iterator. The percentage is the first value of the second argument. calc resolves
 * the percentage and handles its empty and null cases, then calcPercentile gathers the data and
 * passes it to the commons-math Percentile estimator.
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

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class PercentileFunction extends BasicMathFunction {
	public PercentileFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		@SuppressWarnings("unchecked")
		Iterator<Number> pList = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
		if (!pList.hasNext()) {
			return createEmptyResult();
		}
		Number percent = pList.next();
		if (percent == null) {
			return createNullResult();
		}

		return calcPercentile(process, matrix, filter, percent.doubleValue());
	}

	protected Iterator<?> calcPercentile(IOlapProcess process, Matrix matrix, Filter filter, double percent) throws IOlapException {
		List<Double> values = new ArrayList<Double>();
		Iterator<?> i = getParameter(0).calc(process, matrix, filter);
		while (i.hasNext()) {
			Object o = i.next();
			// Nulls and non-numeric values are dropped rather than counted, so they do not shift
			// the rank.
			if (o != null && o instanceof Number) {
				Number n = (Number) o;
				values.add(n.doubleValue());
			}
		}
		double[] vArray = new double[values.size()];
		for (int n = 0; n < vArray.length; n++) {
			vArray[n] = values.get(n).doubleValue();
		}
		Percentile math = new Percentile();
		// The library rejects percentages outside (0, 100] and gives NaN for an empty array. For
		// 1, 2, 3, 4 at 50, its default estimator interpolates position 2.5 and returns 2.5.
		double resultValue = math.evaluate(vArray, percent);

		List<Double> result = new ArrayList<Double>();
		result.add(resultValue);
		return result.iterator();
	}
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}
}
