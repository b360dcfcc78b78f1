// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Double exponential smoothing (Holt): a level and a trend per time unit, smoothed by alpha and
 * beta. The level starts at the first value, the trend at the slope of the first two values. The
 * forecast h time units after the last value before the requested time is level + h * trend. Gaps
 * in the times are bridged with the trend.
 */
public class DoubleExponentialSmoothingModel implements ForecastingModel {

	private final double alpha;

	private final double beta;

	private String timeVariable;

	private double[] times;

	private double[] levels;

	private double[] trends;

	public DoubleExponentialSmoothingModel(double alpha, double beta) {
		if (!(alpha > 0.0 && alpha <= 1.0) || !(beta > 0.0 && beta <= 1.0)) {
			throw new IllegalArgumentException("alpha and beta must lie in (0, 1]: " + alpha + ", " + beta);
		}
		this.alpha = alpha;
		this.beta = beta;
	}

	/**
	 * Tries alpha and beta from 0.05 to 0.95 in steps of 0.05 and returns the fitted model with the
	 * smallest mean squared error.
	 */
	public static DoubleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		if (dataSet.getObservations().size() < 3) {
			throw new IllegalArgumentException("Double exponential smoothing needs at least 3 observations");
		}
		DoubleExponentialSmoothingModel best = null;
		double bestError = Double.POSITIVE_INFINITY;
		for (int a = 1; a <= 19; a++) {
			for (int b = 1; b <= 19; b++) {
				DoubleExponentialSmoothingModel model = new DoubleExponentialSmoothingModel(a / 20.0, b / 20.0);
				model.init(dataSet);
				double error = Forecaster.meanSquaredError(model, dataSet);
				if (best == null || error < bestError) {
					best = model;
					bestError = error;
				}
			}
		}
		return best;
	}

	public void init(DataSet dataSet) {
		double[][] series = dataSet.getTimeSeries();
		int count = series[0].length;
		if (count == 0) {
			throw new IllegalArgumentException("Exponential smoothing needs at least one observation");
		}
		double[] t = series[0];
		double[] y = series[1];
		levels = new double[count];
		trends = new double[count];
		levels[0] = y[0];
		trends[0] = count > 1 ? (y[1] - y[0]) / step(t, 1) : 0.0;
		for (int n = 1; n < count; n++) {
			double dt = step(t, n);
			levels[n] = alpha * y[n] + (1.0 - alpha) * (levels[n - 1] + dt * trends[n - 1]);
			trends[n] = beta * (levels[n] - levels[n - 1]) / dt + (1.0 - beta) * trends[n - 1];
		}
		timeVariable = dataSet.getTimeVariable();
		times = t;
	}

	private static double step(double[] times, int n) {
		double dt = times[n] - times[n - 1];
		if (dt <= 0.0) {
			throw new IllegalArgumentException("Two observations at time " + times[n]);
		}
		return dt;
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		double time = observation.getIndependentValue(timeVariable);
		int last = DataSet.lastIndexBefore(times, time);
		if (last < 0) {
			return Double.NaN;
		}
		return levels[last] + (time - times[last]) * trends[last];
	}
}
