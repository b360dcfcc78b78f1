// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses. The fitting is done by commons-math3.
package net.sourceforge.openforecast.models;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Least-squares linear function of all independent variables of the first observation (every
 * observation must have them), with an intercept.
 */
public class MultipleLinearRegressionModel implements ForecastingModel {

	private List<String> variables;

	/**
	 * The intercept, then one coefficient per variable.
	 */
	private double[] coefficients;

	public MultipleLinearRegressionModel() {
	}

	public void init(DataSet dataSet) {
		List<Observation> observations = dataSet.getObservations();
		if (observations.isEmpty()) {
			throw new IllegalArgumentException("Regression needs observations");
		}
		List<String> names = new ArrayList<String>(observations.get(0).getIndependentVariableNames());
		if (names.isEmpty()) {
			throw new IllegalArgumentException("Regression needs an independent variable");
		}
		if (observations.size() <= names.size()) {
			throw new IllegalArgumentException("Regression over " + names.size() + " variables needs more than "
					+ names.size() + " observations");
		}
		double[] y = new double[observations.size()];
		double[][] x = new double[observations.size()][names.size()];
		for (int n = 0; n < observations.size(); n++) {
			Observation observation = observations.get(n);
			y[n] = observation.getDependentValue();
			for (int v = 0; v < names.size(); v++) {
				x[n][v] = observation.getIndependentValue(names.get(v));
			}
		}
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.newSampleData(y, x);
		coefficients = regression.estimateRegressionParameters();
		variables = names;
	}

	public double forecast(Observation observation) {
		if (coefficients == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		double result = coefficients[0];
		for (int v = 0; v < variables.size(); v++) {
			result += coefficients[v + 1] * observation.getIndependentValue(variables.get(v));
		}
		return result;
	}
}
