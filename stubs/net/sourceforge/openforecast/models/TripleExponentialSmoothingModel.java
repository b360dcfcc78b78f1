// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Triple exponential smoothing (additive Holt-Winters) with a season of periods-per-year time
 * units: level, trend and one seasonal offset per position in the season (time modulo the season
 * length), smoothed by alpha, beta and gamma. The first season gives the starting level and
 * offsets, the first two seasons the starting trend, so at least two seasons of data are needed.
 * The forecast h time units after the last value before the requested time is
 * level + h * trend + the offset of the requested time's position.
 */
public class TripleExponentialSmoothingModel implements ForecastingModel {

	private final double alpha;

	private final double beta;

	private final double gamma;

	private int season;

	private String timeVariable;

	private double[] times;

	private double[] levels;

	private double[] trends;

	private double[][] offsets;

	public TripleExponentialSmoothingModel(double alpha, double beta, double gamma) {
		if (!(alpha > 0.0 && alpha <= 1.0) || !(beta > 0.0 && beta <= 1.0) || !(gamma > 0.0 && gamma <= 1.0)) {
			throw new IllegalArgumentException("alpha, beta and gamma must lie in (0, 1]");
		}
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	/**
	 * Tries alpha, beta and gamma from 0.1 to 0.9 in steps of 0.1 and returns the fitted model with
	 * the smallest mean squared error.
	 */
	public static TripleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		TripleExponentialSmoothingModel best = null;
		double bestError = Double.POSITIVE_INFINITY;
		for (int a = 1; a <= 9; a++) {
			for (int b = 1; b <= 9; b++) {
				for (int g = 1; g <= 9; g++) {
					TripleExponentialSmoothingModel model = new TripleExponentialSmoothingModel(a / 10.0, b / 10.0, g / 10.0);
					model.init(dataSet);
					double error = Forecaster.meanSquaredError(model, dataSet);
					if (best == null || error < bestError) {
						best = model;
						bestError = error;
					}
				}
			}
		}
		return best;
	}

	public void init(DataSet dataSet) {
		int s = dataSet.getPeriodsPerYear();
		if (s < 2) {
			throw new IllegalArgumentException("Triple exponential smoothing needs at least 2 periods per year");
		}
		double[][] series = dataSet.getTimeSeries();
		int count = series[0].length;
		if (count < 2 * s) {
			throw new IllegalArgumentException("Triple exponential smoothing needs two seasons (" + (2 * s) + " observations)");
		}
		double[] t = series[0];
		double[] y = series[1];
		double mean1 = 0.0;
		double mean2 = 0.0;
		for (int n = 0; n < s; n++) {
			mean1 += y[n] / s;
			mean2 += y[s + n] / s;
		}
		double[] offset = new double[s];
		for (int n = 0; n < s; n++) {
			offset[position(t[n], s)] = y[n] - mean1;
		}
		levels = new double[count];
		trends = new double[count];
		offsets = new double[count][];
		double trend = (mean2 - mean1) / s;
		// The first season's mean belongs to its middle; the state is kept at its last value.
		levels[s - 1] = mean1 + trend * (t[s - 1] - t[0]) / 2.0;
		trends[s - 1] = trend;
		offsets[s - 1] = offset.clone();
		for (int n = s; n < count; n++) {
			double dt = t[n] - t[n - 1];
			if (dt <= 0.0) {
				throw new IllegalArgumentException("Two observations at time " + t[n]);
			}
			int p = position(t[n], s);
			levels[n] = alpha * (y[n] - offset[p]) + (1.0 - alpha) * (levels[n - 1] + dt * trends[n - 1]);
			trends[n] = beta * (levels[n] - levels[n - 1]) / dt + (1.0 - beta) * trends[n - 1];
			offset[p] = gamma * (y[n] - levels[n]) + (1.0 - gamma) * offset[p];
			offsets[n] = offset.clone();
		}
		season = s;
		timeVariable = dataSet.getTimeVariable();
		times = t;
	}

	private static int position(double time, int season) {
		return (int) Math.floorMod(Math.round(time), (long) season);
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		double time = observation.getIndependentValue(timeVariable);
		int last = DataSet.lastIndexBefore(times, time);
		if (last < season - 1) {
			return Double.NaN;
		}
		return levels[last] + (time - times[last]) * trends[last] + offsets[last][position(time, season)];
	}
}
