// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Simple exponential smoothing: the level starts at the first value and moves towards each new
 * value by the share alpha. The forecast is the level after the last value before the requested
 * time.
 */
public class SimpleExponentialSmoothingModel implements ForecastingModel {

	private final double alpha;

	private String timeVariable;

	private double[] times;

	private double[] levels;

	public SimpleExponentialSmoothingModel(double alpha) {
		if (!(alpha > 0.0 && alpha <= 1.0)) {
			throw new IllegalArgumentException("alpha must lie in (0, 1]: " + alpha);
		}
		this.alpha = alpha;
	}

	/**
	 * Tries alpha from 0.01 to 0.99 in steps of 0.01 and returns the fitted model with the smallest
	 * mean squared error.
	 */
	public static SimpleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		if (dataSet.getObservations().size() < 2) {
			throw new IllegalArgumentException("Exponential smoothing needs at least 2 observations");
		}
		SimpleExponentialSmoothingModel best = null;
		double bestError = Double.POSITIVE_INFINITY;
		for (int a = 1; a <= 99; a++) {
			SimpleExponentialSmoothingModel model = new SimpleExponentialSmoothingModel(a / 100.0);
			model.init(dataSet);
			double error = Forecaster.meanSquaredError(model, dataSet);
			if (best == null || error < bestError) {
				best = model;
				bestError = error;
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
		timeVariable = dataSet.getTimeVariable();
		times = series[0];
		levels = new double[count];
		levels[0] = series[1][0];
		for (int n = 1; n < count; n++) {
			levels[n] = alpha * series[1][n] + (1.0 - alpha) * levels[n - 1];
		}
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		int last = DataSet.lastIndexBefore(times, observation.getIndependentValue(timeVariable));
		return last < 0 ? Double.NaN : levels[last];
	}
}
