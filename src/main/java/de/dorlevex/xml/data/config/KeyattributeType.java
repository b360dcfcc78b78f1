/*
 * Holds one key attribute of a model configuration: its name, type and value, plus optional relink
 * and dimension attribute names. The class offers getters only.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <keyattribute>} element of a model configuration ({@code .config} file).
 */
public class KeyattributeType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	/**
	 * Defaults to the text "auto", as in ExpressionattributeType. visible defaults to true and
	 * ignoreMissingTargets defaults to false.
	 */
	private String unique = "auto";
	private String value;
	private String relinkAttribute;
	private String dimensionAttribute;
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

	public String getValue() {
		return value;
	}

	public String getRelinkAttribute() {
		return relinkAttribute;
	}

	public String getDimensionAttribute() {
		return dimensionAttribute;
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
