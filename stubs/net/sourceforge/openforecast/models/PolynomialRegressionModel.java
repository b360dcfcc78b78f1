// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses. The fitting is done by commons-math3.
package net.sourceforge.openforecast.models;

import java.util.List;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Least-squares polynomial of the given order over one independent variable. With fewer than
 * order + 1 observations the order is lowered to fit through them. The variable is centred and
 * scaled before the powers are taken, which keeps the fit accurate for large values.
 */
public class PolynomialRegressionModel implements ForecastingModel {

	private final String variable;

	private final int order;

	private double center;

	private double scale;

	/**
	 * coefficients[k] belongs to the k-th power of the scaled variable.
	 */
	private double[] coefficients;

	public PolynomialRegressionModel(String independentVariable, int order) {
		if (order < 1) {
			throw new IllegalArgumentException("Invalid order " + order);
		}
		this.variable = independentVariable;
		this.order = order;
	}

	public void init(DataSet dataSet) {
		List<Observation> observations = dataSet.getObservations();
		int count = observations.size();
		int degree = Math.min(order, count - 1);
		if (degree < 1) {
			throw new IllegalArgumentException("Polynomial regression needs at least 2 observations");
		}
		double[] x = new double[count];
		double[] y = new double[count];
		double sum = 0.0;
		for (int n = 0; n < count; n++) {
			x[n] = observations.get(n).getIndependentValue(variable);
			y[n] = observations.get(n).getDependentValue();
			sum += x[n];
		}
		center = sum / count;
		double spread = 0.0;
		for (int n = 0; n < count; n++) {
			spread = Math.max(spread, Math.abs(x[n] - center));
		}
		scale = spread > 0.0 ? spread : 1.0;
		double[][] powers = new double[count][degree];
		for (int n = 0; n < count; n++) {
			double z = (x[n] - center) / scale;
			double power = 1.0;
			for (int k = 0; k < degree; k++) {
				power *= z;
				powers[n][k] = power;
			}
		}
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.newSampleData(y, powers);
		coefficients = regression.estimateRegressionParameters();
	}

	public double forecast(Observation observation) {
		if (coefficients == null) {
			throw new IllegalStateException("The model is not initialized");
		}
		double z = (observation.getIndependentValue(variable) - center) / scale;
		double result = 0.0;
		for (int k = coefficients.length - 1; k >= 0; k--) {
			result = result * z + coefficients[k];
		}
		return result;
	}
}
