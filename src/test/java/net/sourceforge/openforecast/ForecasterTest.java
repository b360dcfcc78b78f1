package net.sourceforge.openforecast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * FORECAST( values, known, forecast ) with model 0 lets the stand-in pick the best model. A series
 * with a trend and a season of 4 must be carried on by the seasonal model.
 */
public class ForecasterTest {

	private static Observation at(double x) {
		Observation observation = new Observation(0.0);
		observation.setIndependentValue("x", x);
		return observation;
	}

	@Test
	public void bestForecastContinuesTrendAndSeason() {
		DataSet data = new DataSet();
		data.setTimeVariable("x");
		data.setPeriodsPerYear(4);
		// y = 2x + 1, plus 3 at the start of every season
		for (int x = 0; x < 24; x++) {
			Observation observation = at(x);
			observation.setDependentValue(2 * x + 1 + (x % 4 == 0 ? 3 : 0));
			data.add(observation);
		}
		ForecastingModel model = Forecaster.getBestForecast(data);
		assertEquals(52.0, model.forecast(at(24)), 0.1);
		assertEquals(51.0, model.forecast(at(25)), 0.1);
	}
}
