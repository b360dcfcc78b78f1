/*
 * Computes Spearman's rank correlation between the first two numeric parameters using Apache
 * Commons Math, yielding one double or a NullIterator when no result can be formed. getDoubleList
 * drains each parameter into a double array and keeps positions aligned. The class extends
 * FunctionImpl directly and reports itself as never constant.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

public class CorrelationFunction extends FunctionImpl {

	public CorrelationFunction(Model model, Signature declaration) {
		super(model, declaration);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		double[] list1 = getDoubleList(process, matrix, filter, 0);
		double[] list2 = getDoubleList(process, matrix, filter, 1);
		try {
			SpearmansCorrelation c = new SpearmansCorrelation();
			double result = c.correlation(list1, list2);
			System.out.println(result);
			// A NaN correlation and any exception from the library, such as one raised for arrays
			// of different length, both map to a NullIterator.
			if (Double.isNaN(result))
				return new NullIterator<>();
			return new SingleValueIterator<>(result);
		} catch (Exception e) {
			return new NullIterator<>();
		}
	}

	private double[] getDoubleList(IOlapProcess process, Matrix matrix, Filter filter, int index)
			throws IOlapException {
		ArrayList<Number> values = new ArrayList<Number>();
		Iterator<Number> i = (Iterator<Number>) getParameter(index).calc(process, matrix, filter);
		while (i.hasNext()) {
			Number number = i.next();
			// Nulls become NaN instead of being dropped, so element n of both arrays still refers
			// to the same position.
			if (number != null)
				values.add(number);
			else
				values.add(Double.NaN);
		}
		double[] v = new double[values.size()];
		for (int n = 0; n < values.size(); n++)
			v[n] = values.get(n).doubleValue();
		return v;
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
