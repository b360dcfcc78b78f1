// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses. The fitting is done by commons-math3.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Least-squares straight line of the dependent value over one independent variable.
 */
public class RegressionModel implements ForecastingModel {

	private final String variable;

	private SimpleRegression regression;

	public RegressionModel(String independentVariable) {
		this.variable = independentVariable;
	}

	public void init(DataSet dataSet) {
		SimpleRegression result = new SimpleRegression();
		for (Observation observation : dataSet.getObservations()) {
			result.addData(observation.getIndependentValue(variable), observation.getDependentValue());
		}
		if (result.getN() < 2) {
			throw new IllegalArgumentException("Regression needs at least 2 observations");
		}
		regression = result;
	}

	public double forecast(Observation observation) {
		if (regression == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		return regression.predict(observation.getIndependentValue(variable));
	}
}
