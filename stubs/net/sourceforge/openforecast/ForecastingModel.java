// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses.
package net.sourceforge.openforecast;

/**
 * A forecasting model: fitted to a data set by init, then asked for the dependent value of an
 * observation. Time-series models give, for a time inside the data, the forecast from the values
 * before that time (so their fit can be measured), and NaN where no value lies before it.
 */
public interface ForecastingModel {

	void init(DataSet dataSet);

	double forecast(Observation observation);
}
