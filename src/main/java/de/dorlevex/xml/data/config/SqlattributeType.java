/*
 * Describes one SQL-backed attribute: its name, its type, the expression that produces it, and how
 * values are formatted, trimmed, made distinct or replaced on null. Only getters are declared, so
 * values stay as they were at creation.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <sqlattribute>} element of a model configuration ({@code .config} file).
 */
public class SqlattributeType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	/**
	 * Uniqueness is kept as a string rather than a boolean, and it starts as "auto" when not set.
	 */
	private String unique = "auto";
	private String expression;
	private String format;
	private String nullValue;
	private String dimensionAttribute;
	private String relinkAttribute;
	/**
	 * The booleans default to false, apart from visible, which starts at true.
	 */
	private boolean ignoreMissingTargets;
	private boolean trim;
	private boolean distinct;
	private boolean visible = true;
	private String description;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getUnique() {
		return unique;
	}

	public String getExpression() {
		return expression;
	}

	public String getFormat() {
		return format;
	}

	public String getNullValue() {
		return nullValue;
	}

	public String getDimensionAttribute() {
		return dimensionAttribute;
	}

	public String getRelinkAttribute() {
		return relinkAttribute;
	}

	public boolean isIgnoreMissingTargets() {
		return ignoreMissingTargets;
	}

	public boolean isTrim() {
		return trim;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getDescription() {
		return description;
	}
}
