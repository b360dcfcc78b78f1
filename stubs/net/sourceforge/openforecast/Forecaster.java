// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses, and the error measure its models share.
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.NaiveForecastingModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.WeightedMovingAverageModel;

/**
 * Chooses a forecasting model for a data set.
 */
public class Forecaster {

	private Forecaster() {
	}

	/**
	 * Fits linear and quadratic regression over the time variable, moving average, weighted
	 * moving average, naive, and simple, double and (with periods per year) triple exponential
	 * smoothing, and returns the one with the smallest mean squared error. Models that cannot be
	 * fitted to the data are left out.
	 *
	 * @throws IllegalArgumentException when no model fits
	 */
	public static ForecastingModel getBestForecast(DataSet dataSet) {
		String time = dataSet.getTimeVariable();
		List<ForecastingModel> candidates = new ArrayList<ForecastingModel>();
		candidates.add(new RegressionModel(time));
		candidates.add(new PolynomialRegressionModel(time, 2));
		candidates.add(new MovingAverageModel());
		candidates.add(new WeightedMovingAverageModel(new double[0]));
		candidates.add(new NaiveForecastingModel());

		ForecastingModel best = null;
		double bestError = Double.POSITIVE_INFINITY;
		for (ForecastingModel model : candidates) {
			try {
				model.init(dataSet);
			} catch (RuntimeException e) {
				continue;
			}
			double error = meanSquaredError(model, dataSet);
			if (error < bestError) {
				best = model;
				bestError = error;
			}
		}
		// The smoothing models choose their own parameters.
		for (int kind = 1; kind <= 3; kind++) {
			ForecastingModel model;
			try {
				if (kind == 1) {
					model = SimpleExponentialSmoothingModel.getBestFitModel(dataSet);
				} else if (kind == 2) {
					model = DoubleExponentialSmoothingModel.getBestFitModel(dataSet);
				} else if (dataSet.getPeriodsPerYear() > 0) {
					model = TripleExponentialSmoothingModel.getBestFitModel(dataSet);
				} else {
					continue;
				}
			} catch (RuntimeException e) {
				continue;
			}
			double error = meanSquaredError(model, dataSet);
			if (error < bestError) {
				best = model;
				bestError = error;
			}
		}
		if (best == null) {
			throw new IllegalArgumentException("No forecasting model fits the data set");
		}
		return best;
	}

	/**
	 * The mean of the squared differences between each observation's value and the model's
	 * forecast for it, over the observations the model gives a forecast for; infinite when it
	 * gives none.
	 */
	public static double meanSquaredError(ForecastingModel model, DataSet dataSet) {
		double sum = 0.0;
		int count = 0;
		for (Observation observation : dataSet.getObservations()) {
			double forecast = model.forecast(observation);
			if (!Double.isNaN(forecast) && !Double.isInfinite(forecast)) {
				double error = observation.getDependentValue() - forecast;
				sum += error * error;
				count++;
			}
		}
		return count == 0 ? Double.POSITIVE_INFINITY : sum / count;
	}
}
