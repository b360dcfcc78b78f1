/*
 * Evaluates the FORECAST expression: it fits a time-series model from the known values and returns
 * one predicted number for each key in the forecast range. calc collects the sorted known keys
 * (parameter 1), reads the value at each key (parameter 0) and turns it into an observation whose
 * time variable is the distance from the first key that has a number. It then picks a model by
 * number (parameter 3) and can fill gaps in several rounds (parameter 5). The fitted model and
 * first key are cached as matrix attributes under an id from buildId, so later calls with the same
 * id skip the fitting and only forecast the keys in parameter 2.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;
import net.sourceforge.openforecast.models.NaiveForecastingModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.WeightedMovingAverageModel;

public class ForecastFunction extends StatisticFunction
{

	/**
	 * Name of the single independent variable; the data set's time variable, every observation and
	 * the regression models all use it.
	 */
	private static final String VAR_NAME = "x";

	public ForecastFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
	{

		// Get from matrix
		String id = "forecast." + buildId(process, matrix, filter);

		// A model cached by an earlier call is reused only if both the model and the first key are
		// present; a failed fit leaves the model null, so it is rebuilt on the next call.
		ForecastingModel forecaster = (ForecastingModel)matrix.getAttribute("forecast." + id + ".model");
		Key firstKey = (Key)matrix.getAttribute("forecast." + id + ".firstKey");

		if(forecaster == null || firstKey == null)
		{
			// Build forecast-model

			Log.debug("Building forecast-model " + id);

			DataSet ds = new DataSet();
			ds.setTimeVariable(VAR_NAME);

			// Get keys
			Set<Key> keys = new TreeSet<Key>();
			// The TreeSet sorts the known-range keys and drops duplicates and nulls, so the first
			// key with a number is also the smallest such key.
			Iterator<Key> i = (Iterator<Key>)getParameter(1).calc(process, matrix, filter);
			while(i.hasNext())
			{
				Key key = i.next();
				if(key != null)
				{
					keys.add(key);
				}
			}

			// With no known keys there is nothing to fit, so the result is empty and nothing is
			// cached.
			if(keys.size() == 0) return createEmptyResult();

			firstKey = null;
			Set<Key> missingValues = new HashSet<Key>();
			Iterator<Key> k = keys.iterator();
			while(k.hasNext())
			{
				Key key = k.next();

				Filter keyFilter = new Filter(filter, key);
				Iterator<?> v = getParameter(0).calc(process, matrix, keyFilter);
				if(v.hasNext())
				{

					Object e = v.next();
					// A key must yield at most one value; a second value makes the input ambiguous
					// and aborts the whole forecast.
					if(v.hasNext())
					{
						throw new IOlapException("Ambiguous value at " + key + " in forecast");
					}

					if(e != null)
					{
						if(e instanceof Number)
						{

							Number n = (Number)e;

							// Distances count from the first key that had a number, so that
							// observation gets x = 0; leading keys whose value is null come before
							// it and are only kept as gaps.
							if(firstKey == null)
							{
								firstKey = key;
							}
							int x = findDistance(firstKey, key);
							if(x >= 0)
							{
								Observation o = new Observation(n.doubleValue());
								o.setIndependentValue(VAR_NAME, x);
								ds.add(o);
							}
							else
							{
								throw new IOlapException("Internal error: " + x);
							}
						}
					}
					else
					{
						// Only keys whose value is null are treated as gaps. Keys that yield no
						// value at all, or a value that is not a Number, are dropped without a
						// trace.
						missingValues.add(key);
					}
				}
			}

			// Periods per year are set only when the value is positive, so the default 0 leaves
			// the data set without a season length.
			int periodicy = getInt(process, 4, "periodicy", matrix, filter);
			if(periodicy > 0)
			{
				ds.setPeriodsPerYear(periodicy);
			}

			// Find best fitting model
			try
			{
				forecaster = null;
				int modelNum = getInt(process, 3, "model", matrix, filter);
				// 0 lets the library choose the best model, 1 to 3 pick best-fit exponential
				// smoothing, 4 to 6 fit regressions on x (5 uses a degree-3 polynomial), 7 is a
				// moving average whose period is the periodicy when one is set, 8 is a weighted
				// moving average and 9 is the naive model.
				switch(modelNum)
				{
					case 0:
					{
						forecaster = Forecaster.getBestForecast(ds);
						break;
					}

					case 1:
					{
						forecaster = SimpleExponentialSmoothingModel.getBestFitModel(ds);
						break;
					}

					case 2:
					{
						forecaster = DoubleExponentialSmoothingModel.getBestFitModel(ds);
						break;
					}

					case 3:
					{
						forecaster = TripleExponentialSmoothingModel.getBestFitModel(ds);
						break;
					}

					case 4:
					{
						forecaster = new RegressionModel(VAR_NAME);
						forecaster.init(ds);
						break;
					}

					case 5:
					{
						forecaster = new PolynomialRegressionModel(VAR_NAME, 3);
						forecaster.init(ds);
						break;
					}

					case 6:
					{
						forecaster = new MultipleLinearRegressionModel();
						forecaster.init(ds);
						break;
					}

					case 7:
					{
						if(ds.getPeriodsPerYear() > 0)
						{
							forecaster = new MovingAverageModel(ds.getPeriodsPerYear());
						}
						else
						{
							forecaster = new MovingAverageModel();
						}
						forecaster.init(ds);
						break;
					}

					case 8:
					{
						forecaster = new WeightedMovingAverageModel(new double[0]);
						forecaster.init(ds);
						break;
					}

					case 9:
					{
						forecaster = new NaiveForecastingModel();
						forecaster.init(ds);
						break;
					}

					default:
					{
						throw new IOlapException("Invalid forecast-model " + modelNum);
					}
				}
			}
			catch (IOlapException e)
			{
				// An invalid model number is a configuration error.
				throw e;
			}
			catch (Throwable td)
			{
				// A fit that fails on the data (too few observations) is only logged; the
				// forecasts then yield null.
				Log.warn("Unable to create forecast-model (" + td.getMessage() + ")");
			}

			// Initialize missing values?
			int iterations = 0;
			// Parameter 5 gives the number of gap-filling rounds; it must yield at most one value
			// and must not be null, and no value means 0 rounds.
			Iterator<Number> it = (Iterator<Number>)getParameter(5).calc(process, matrix, filter);
			if(it.hasNext())
			{
				Number itn = it.next();
				if(itn == null)
				{
					throw new IOlapException("Invalid iteration value (NULL)");
				}
				iterations = itn.intValue();
				if(it.hasNext())
				{
					throw new IOlapException("Ambiguous iteration value");
				}
			}

			int n = 0;
			while(n < iterations)
			{
				// Each round forecasts every gap with the current model, adds the forecast as an
				// observation and refits, so later rounds use the filled values.
				Set<Key> newMissingValues = new HashSet<Key>(missingValues);
				boolean added = false;
				k = missingValues.iterator();
				while(k.hasNext())
				{
					Key key = k.next();
					try
					{
						int x = findDistance(firstKey, key);
						if(x >= 0)
						{
							Observation fo = new Observation(0.0);
							fo.setIndependentValue(VAR_NAME, x);
							fo.setDependentValue(forecaster.forecast(fo));
							ds.add(fo);
							added = true;
						}
						// A gap is settled once its forecast succeeds or its distance is negative;
						// if forecast throws, for example while the model is null, the gap stays
						// for the next round.
						newMissingValues.remove(key);
					}
					catch (Throwable td)
					{
					}
				}
				// A round that adds nothing would change nothing, so the loop stops before the
				// requested count is reached.
				if(!added)
				{
					break;
				}
				missingValues = newMissingValues;
				forecaster.init(ds);
				n++;
			}

			matrix.setAttribute("forecast." + id + ".model", forecaster);
			matrix.setAttribute("forecast." + id + ".firstKey", firstKey);
		}

		// Now, calculate forecast

		List<Number> result = new ArrayList<Number>();
		// Every forecast key gets one entry: null keys, NaN forecasts and failed forecasts give
		// null, but keys with a negative distance from the first key get no entry, which shortens
		// the result.
		Iterator<Key> k = (Iterator<Key>)getParameter(2).calc(process, matrix, filter);
		while(k.hasNext())
		{
			Key key = k.next();
			if(key == null)
			{
				result.add(null);
			}
			else
			{
				int x = findDistance(firstKey, key);
				if(x >= 0)
				{
					try
					{
						Observation fo = new Observation(0.0);
						fo.setIndependentValue(VAR_NAME, x);
						Double v = new Double(forecaster.forecast(fo));
						if(v.isNaN())
						{
							result.add(null);
							continue;
						}
						result.add(v);
					}
					catch (Throwable td)
					{
						result.add(null);
					}
				}
			}
		}

		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType()
	{
		return TYPE_DOUBLE;
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}
}
