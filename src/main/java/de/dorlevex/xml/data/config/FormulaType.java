/*
 * Holds one formula of a model configuration: a fact name, a match string, the expression and a
 * fastCalculation setting kept as text. The class offers getters only.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <formula>} element of a model configuration ({@code .config} file).
 */
public class FormulaType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	/**
	 * True by default, so a formula counts as active unless its configuration sets this to false.
	 */
	private boolean active = true;
	private String fact;
	private String match;
	private String expression;
	private String fastCalculation;

	public boolean isActive() {
		return active;
	}

	public String getFact() {
		return fact;
	}

	public String getMatch() {
		return match;
	}

	public String getExpression() {
		return expression;
	}

	public String getFastCalculation() {
		return fastCalculation;
	}
}
