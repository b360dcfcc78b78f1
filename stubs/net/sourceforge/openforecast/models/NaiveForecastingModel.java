// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Forecasts the last value observed before the requested time.
 */
public class NaiveForecastingModel implements ForecastingModel {

	private String timeVariable;

	private double[] times;

	private double[] values;

	public NaiveForecastingModel() {
	}

	public void init(DataSet dataSet) {
		double[][] series = dataSet.getTimeSeries();
		if (series[0].length == 0) {
			throw new IllegalArgumentException("Naive forecast needs at least one observation");
		}
		timeVariable = dataSet.getTimeVariable();
		times = series[0];
		values = series[1];
	}

	public double forecast(Observation observation) {
		if (times == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		int last = DataSet.lastIndexBefore(times, observation.getIndependentValue(timeVariable));
		return last < 0 ? Double.NaN : values[last];
	}
}
