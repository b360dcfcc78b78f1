/*
 * Holds one expression attribute: a name and type, the expression that computes it, and optional
 * target and relink attribute names. The class offers getters only. unique defaults to the text
 * "auto", visible to true and ignoreMissingTargets to false.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <expressionattribute>} element of a model configuration ({@code .config} file).
 */
public class ExpressionattributeType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	/**
	 * Kept as text rather than a boolean, so that "auto" can be stored as well as other values.
	 */
	private String unique = "auto";
	private String expression;
	private String targetAttribute;
	private String relinkAttribute;
	private boolean ignoreMissingTargets;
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

	public String getTargetAttribute() {
		return targetAttribute;
	}

	public String getRelinkAttribute() {
		return relinkAttribute;
	}

	public boolean isIgnoreMissingTargets() {
		return ignoreMissingTargets;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getDescription() {
		return description;
	}
}
