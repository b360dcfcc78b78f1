/*
 * Fits a cubic spline through a measure sampled at source keys and evaluates it at target keys.
 * Source keys keep their arrival order, and each one is placed at its index in that list, so
 * missing values leave gaps that the spline fills. The spline and the key list are cached as
 * matrix attributes under an id from buildId, so they are built once per id and later calls only
 * look up positions.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.MathIllegalArgumentException;

public class SplineFunction extends StatisticFunction {
	public SplineFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		String id = "spline." + buildId(process, matrix, filter);

		PolynomialSplineFunction function = (PolynomialSplineFunction) matrix.getAttribute(id + ".model");
		@SuppressWarnings("unchecked")
		List<Key> keys = (List<Key>) matrix.getAttribute(id + ".keys");
		
		if (function == null || keys == null) {
			Log.debug("Building spline-model " + id);
			int size = 0;
			keys = new ArrayList<Key>();
			List<Number> values = new ArrayList<Number>();
			@SuppressWarnings("unchecked")
			Iterator<Key> i = (Iterator<Key>) getParameter(1).calc(process, matrix, filter);
			while (i.hasNext()) {
				Key key = i.next();
				// Null keys are skipped entirely and take no position. Unlike in
				// RegressionFunction, the keys are neither sorted nor deduplicated.
				if (key != null) {
					keys.add(key);
					Filter keyFilter = new Filter(filter, key);
					{
						@SuppressWarnings("unchecked")
						Iterator<Number> v = (Iterator<Number>) getParameter(0).calc(process, matrix, keyFilter);
						// A key without a value still keeps its index, and size counts only the
						// non-null values that go into the arrays.
						if (!v.hasNext()) {
							values.add(null);
						} else {
							Number n = v.next();
							if (v.hasNext()) {
								throw new IOlapException("Ambiguous value at " + key
									+ " in forecast");
							}
							if (n != null) {
								values.add(n);
								size++;
							} else {
								values.add(null);
							}
						}
					}
				}
			}
			double[] xValues = new double[size];
			double[] yValues = new double[size];
			Number v;
			int n = 0;
			for (int x = 0; x < values.size(); x++) {
				v = values.get(x);
				if (v != null) {
					// x is the index in the key list, not the count of stored points. Example:
					// values 1, null, 3, 4 give points (0,1), (2,3) and (3,4), and the spline
					// later supplies a value at x 1.
					xValues[n] = x;
					yValues[n] = v.doubleValue();
					n++;
				}
			}
			SplineInterpolator interpolator = new SplineInterpolator();
			try {
				function = interpolator.interpolate(xValues, yValues);
			} catch (MathIllegalArgumentException e) {
				throw new IOlapException("Not enough values for spline in forecast");
			}
			matrix.setAttribute(id + ".model", function);
			matrix.setAttribute(id + ".keys", keys);
		}
		List<Double> result = new ArrayList<Double>();
		@SuppressWarnings("unchecked")
		Iterator<Key> k = (Iterator<Key>) getParameter(2).calc(process, matrix, filter);
		while (k.hasNext()) {
			Key key = k.next();
			if (key == null) {
				result.add(null);
				continue;
			}
			// Targets are matched to source keys by equality, and the index of the first match is
			// used. A key outside the source list gives null, so no value is produced beyond the
			// source keys.
			int x = keys.indexOf(key);
			if (x >= 0) {
				try {
					double v = function.value(x);
					result.add(new Double(v));
				} catch (Throwable e) {
					result.add(null);
				}
			} else {
				result.add(null);
			}
		}
		return result.iterator();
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
