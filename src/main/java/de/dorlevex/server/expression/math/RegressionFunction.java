/*
 * Fits a least-squares line to a measure sampled at source keys and predicts it at target keys,
 * optionally shifting the line so it bounds the observed points. The model, the first source key
 * and the shift are cached as matrix attributes under an id from buildId, so the fit runs once per
 * id. Source keys get x 0, 1, 2 in sorted order, and a target's x is its findDistance from the
 * first source key.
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
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class RegressionFunction extends StatisticFunction {
	public RegressionFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		String id = "regression." + buildId(process, matrix, filter);

		SimpleRegression regression = (SimpleRegression) matrix.getAttribute(id + ".model");
		Key firstKey = (Key) matrix.getAttribute(id + ".firstKey");
		Double correction = (Double) matrix.getAttribute(id + ".correction");
		
		// Correction is left out of this test because null is a valid cached value meaning no
		// bound.
		if (regression == null || firstKey == null) {
			Log.debug("Building regression-model " + id);
			regression = new SimpleRegression();
			// The TreeSet sorts the source keys and drops duplicates, so x follows key order
			// rather than arrival order.
			Set<Key> keys = new TreeSet<Key>();
			@SuppressWarnings("unchecked")
			Iterator<Key> i = (Iterator<Key>) getParameter(1).calc(process, matrix, filter);
			while (i.hasNext()) {
				Key key = i.next();
				if (key != null) {
					keys.add(key);
				}
			}
			int x = 0;
			List<Number> values = new ArrayList<Number>();
			for (Key key : keys) {
				Number n;
				// firstKey is the first key in the sorted set, where x is zero. Target keys are
				// later measured from it.
				if (firstKey == null) {
					firstKey = key;
				}
				Filter keyFilter = new Filter(filter, key);
				{
					@SuppressWarnings("unchecked")
					Iterator<Number> v = (Iterator<Number>) getParameter(0).calc(process, matrix, keyFilter);
					// A key without a value keeps its x slot and is only left out of the fit, so
					// gaps keep their spacing.
					if (!v.hasNext()) {
						values.add(null);
					} else {
						// firstKey is already set to the first key in the sorted set, where x is
						// zero.
						if (firstKey == null) {
							firstKey = key;
						}
						n = v.next();
						if (v.hasNext()) {
							throw new IOlapException("Ambiguous value at " + key + " in forecast");
						}
						if (n != null) {
							values.add(n);
							regression.addData(x, n.doubleValue());
						} else {
							values.add(null);
						}
					}
				}
				x++;
			}
			int bound = getInt(process, 3, "bound", matrix, filter);
			correction = null;
			// A bound of 0 leaves the line as fitted. A positive bound raises it by the largest
			// residual (at least 0), and a negative bound lowers it by the most negative one.
			// Example: values 2, 5, 4 at x 0, 1, 2 fit 2.667 + x, giving residuals -0.667, 1.333
			// and -0.667, so a positive bound adds 1.333.
			if (bound != 0) {
				double delta;
				double maxDelta = 0.0;
				Number v;
				for (int x1 = 0; x1 < values.size(); x1++) {
					v = values.get(x1);
					if (v != null) { 
						delta = v.doubleValue() - regression.predict(x1);
						maxDelta = bound < 0 ? Math.min(delta, maxDelta) : Math.max(delta, maxDelta);
					}
				}
				correction = new Double(maxDelta);
			}
			matrix.setAttribute(id + ".model", regression);
			matrix.setAttribute(id + ".firstKey", firstKey);
			matrix.setAttribute(id + ".correction", correction);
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
			// A target before the first source key, or off its key chain, gets -1 and a null
			// result. With fewer than two fitted points, predict gives NaN rather than throwing.
			int x = findDistance(firstKey, key); 
			if (x >= 0) {
				try {
					double v = regression.predict(x);
					if (correction != null) {
						v += correction;
					}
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
