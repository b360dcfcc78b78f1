// Stand-in for OpenForecast (net.sourceforge.openforecast), which no Maven registry serves: only
// the members the project's FORECAST function uses, and the getters its models need.
package net.sourceforge.openforecast;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One data point: a dependent value and named independent values.
 */
public class Observation {

	private double dependentValue;

	private final Map<String, Double> independentValues = new TreeMap<String, Double>();

	public Observation(double dependentValue) {
		this.dependentValue = dependentValue;
	}

	public void setDependentValue(double value) {
		dependentValue = value;
	}

	public double getDependentValue() {
		return dependentValue;
	}

	public void setIndependentValue(String name, double value) {
		independentValues.put(name, value);
	}

	/**
	 * @throws IllegalArgumentException when the observation has no value of that name
	 */
	public double getIndependentValue(String name) {
		Double value = independentValues.get(name);
		if (value == null) {
			throw new IllegalArgumentException("Observation has no independent variable '" + name + "'");
		}
		return value.doubleValue();
	}

	/**
	 * The names in alphabetical order.
	 */
	public Set<String> getIndependentVariableNames() {
		return independentValues.keySet();
	}
}
