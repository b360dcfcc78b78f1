// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Forecasts the weighted mean of the values observed before the requested time: weights[0] applies
 * to the latest value, weights[1] to the one before, and so on (fewer at the start of the data).
 * Without weights, declining weights p, p-1, ..., 1 are used, with p the periods per year of the
 * data set or else the window from 2 to 12 with the smallest mean squared error.
 */
public class WeightedMovingAverageModel implements ForecastingModel {

	private final double[] givenWeights;

	private double[] weights;

	private String timeVariable;

	private double[] times;

	private double[] values;

	public WeightedMovingAverageModel(double[] weights) {
		double sum = 0.0;
		for (double weight : weights) {
			if (weight < 0.0 || Double.isNaN(weight)) {
				throw new IllegalArgumentException("Invalid weight " + weight);
			}
			sum += weight;
		}
		if (weights.length > 0 && sum <= 0.0) {
			throw new IllegalArgumentException("The weights add up to 0");
		}
		this.givenWeights = weights.clone();
	}

	public void init(DataSet dataSet) {
		double[][] series = dataSet.getTimeSeries();
		int count = series[0].length;
		if (count == 0) {
			throw new IllegalArgumentException("Weighted moving average needs at least one observation");
		}
		timeVariable = dataSet.getTimeVariable();
		times = series[0];
		values = series[1];
		if (givenWeights.length > 0) {
			weights = givenWeights;
		} else if (dataSet.getPeriodsPerYear() > 0) {
			weights = declining(dataSet.getPeriodsPerYear());
		} else {
			double[] best = null;
			double bestError = Double.POSITIVE_INFINITY;
			for (int window = 2; window <= Math.max(2, Math.min(12, count - 1)); window++) {
				weights = declining(window);
				double error = Forecaster.meanSquaredError(this, dataSet);
				if (best == null || error < bestError) {
					bestError = error;
					best = weights;
				}
			}
			weights = best;
		}
	}

	private static double[] declining(int window) {
		double[] result = new double[window];
		for (int n = 0; n < window; n++) {
			result[n] = window - n;
		}
		return result;
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		int last = DataSet.lastIndexBefore(times, observation.getIndependentValue(timeVariable));
		if (last < 0) {
			return Double.NaN;
		}
		double sum = 0.0;
		double weightSum = 0.0;
		for (int n = 0; n < weights.length && last - n >= 0; n++) {
			sum += weights[n] * values[last - n];
			weightSum += weights[n];
		}
		return weightSum > 0.0 ? sum / weightSum : Double.NaN;
	}
}
