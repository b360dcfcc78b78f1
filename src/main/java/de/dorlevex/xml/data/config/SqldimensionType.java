/*
 * Maps one SQL expression to a dimension, with key, attribute and level names, a where filter, an
 * operator, formatting, a prefix and null handling. The class declares only getters, so its values
 * stay as they were at creation.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <sqldimension>} element of a model configuration ({@code .config} file).
 */
public class SqldimensionType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dimension;
	private String type;
	private String key;
	private String attribute;
	private String level;
	private String expression;
	private String where;
	private String operator;
	private String format;
	private String prefix;
	private String nullId;
	/**
	 * Mode defaults to "complete" when not set, unlike the "insert" default of the key loaders.
	 */
	private String mode = "complete";
	private boolean trim;
	private boolean swap;
	private boolean rollup;
	/**
	 * A double that starts at 1.1 when not set, while omitLimit starts at 0 and trim, swap and
	 * rollup start at false.
	 */
	private double omitPercentage = 1.1;
	private int omitLimit;

	public String getDimension() {
		return dimension;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getLevel() {
		return level;
	}

	public String getExpression() {
		return expression;
	}

	public String getWhere() {
		return where;
	}

	public String getOperator() {
		return operator;
	}

	public String getFormat() {
		return format;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getNullId() {
		return nullId;
	}

	public String getMode() {
		return mode;
	}

	public boolean isTrim() {
		return trim;
	}

	public boolean isSwap() {
		return swap;
	}

	public boolean isRollup() {
		return rollup;
	}

	public double getOmitPercentage() {
		return omitPercentage;
	}

	public int getOmitLimit() {
		return omitLimit;
	}
}
