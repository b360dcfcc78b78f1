/*
 * A `Number` wrapping a double mean together with how many values it averages, so further values
 * can be folded in as a running average. Comparison uses only the value.
 */
package de.dorlevex.server.util;

public class WeightedDouble extends Number implements Comparable<WeightedDouble> {

	private static final long serialVersionUID = 1L;

	private Double value;
	private int weight;

	public WeightedDouble(double value, int weight) {
		this.value = new Double(value);
		this.weight = weight;
	}

	public double doubleValue() {
		return value;
	}

	public float floatValue() {
		return value.floatValue();
	}

	public int intValue() {
		return value.intValue();
	}

	public long longValue() {
		return value.longValue();
	}

	public byte byteValue() {
		return value.byteValue();
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Folds one more value into the mean. For example, value 4 with weight 2 plus 7 gives (8+7)/3
	 * = 5 with weight 3. At weight 0 the result is simply `otherValue`.
	 */
	public WeightedDouble buildAverage(double otherValue) {
		return new WeightedDouble((value * weight + otherValue) / (weight + 1),
				weight + 1);
	}

	public String toString() {
		return value.toString();
	}

	@Override
	public int compareTo(WeightedDouble o) {
		return Double.compare(this.doubleValue(), o.doubleValue());
	}

}
