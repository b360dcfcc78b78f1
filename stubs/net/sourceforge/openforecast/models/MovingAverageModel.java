// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Forecasts the mean of the last period values observed before the requested time (fewer at the
 * start of the data). Without a period the one from 2 to 12 with the smallest mean squared error
 * is chosen.
 */
public class MovingAverageModel implements ForecastingModel {

	private final int period;

	private int window;

	private String timeVariable;

	private double[] times;

	/**
	 * sums[n] is the sum of the first n values.
	 */
	private double[] sums;

	public MovingAverageModel() {
		this(0);
	}

	public MovingAverageModel(int period) {
		if (period < 0) {
			throw new IllegalArgumentException("Invalid period " + period);
		}
		this.period = period;
	}

	public void init(DataSet dataSet) {
		double[][] series = dataSet.getTimeSeries();
		int count = series[0].length;
		if (count == 0) {
			throw new IllegalArgumentException("Moving average needs at least one observation");
		}
		timeVariable = dataSet.getTimeVariable();
		times = series[0];
		sums = new double[count + 1];
		for (int n = 0; n < count; n++) {
			sums[n + 1] = sums[n] + series[1][n];
		}
		if (period > 0) {
			window = period;
		} else {
			int bestWindow = 2;
			double bestError = Double.POSITIVE_INFINITY;
			for (window = 2; window <= Math.max(2, Math.min(12, count - 1)); window++) {
				double error = Forecaster.meanSquaredError(this, dataSet);
				if (error < bestError) {
					bestError = error;
					bestWindow = window;
				}
			}
			window = bestWindow;
		}
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		int last = DataSet.lastIndexBefore(times, observation.getIndependentValue(timeVariable));
		if (last < 0) {
			return Double.NaN;
		}
		int count = Math.min(window, last + 1);
		return (sums[last + 1] - sums[last + 1 - count]) / count;
	}
}
