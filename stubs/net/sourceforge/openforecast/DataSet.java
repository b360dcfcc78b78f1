// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses, and the getters its models need.
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A set of observations. The time variable names the independent variable that orders them for
 * the time-series models; periods per year is the season length (0 = none).
 */
public class DataSet {

	private final List<Observation> observations = new ArrayList<Observation>();

	private String timeVariable;

	private int periodsPerYear;

	public DataSet() {
	}

	public void add(Observation observation) {
		observations.add(observation);
	}

	public List<Observation> getObservations() {
		return Collections.unmodifiableList(observations);
	}

	public void setTimeVariable(String timeVariable) {
		this.timeVariable = timeVariable;
	}

	public String getTimeVariable() {
		return timeVariable;
	}

	public void setPeriodsPerYear(int periodsPerYear) {
		this.periodsPerYear = periodsPerYear;
	}

	public int getPeriodsPerYear() {
		return periodsPerYear;
	}

	/**
	 * The observations ordered by the time variable: row 0 holds the times, row 1 the values.
	 * Observations may be added in any order.
	 *
	 * @throws IllegalArgumentException without a time variable
	 */
	public double[][] getTimeSeries() {
		if (timeVariable == null) {
			throw new IllegalArgumentException("The data set has no time variable");
		}
		final String variable = timeVariable;
		List<Observation> sorted = new ArrayList<Observation>(observations);
		Collections.sort(sorted, new Comparator<Observation>() {
			public int compare(Observation o1, Observation o2) {
				return Double.compare(o1.getIndependentValue(variable), o2.getIndependentValue(variable));
			}
		});
		double[][] result = new double[2][sorted.size()];
		for (int n = 0; n < sorted.size(); n++) {
			result[0][n] = sorted.get(n).getIndependentValue(variable);
			result[1][n] = sorted.get(n).getDependentValue();
		}
		return result;
	}

	/**
	 * The index of the last of the ascending times that lies before the given time, or -1 when
	 * none does.
	 */
	public static int lastIndexBefore(double[] times, double time) {
		int low = 0;
		int high = times.length - 1;
		int result = -1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			if (times[middle] < time) {
				result = middle;
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		return result;
	}
}
