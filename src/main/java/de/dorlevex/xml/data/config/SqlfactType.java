package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <sqlfact>} element of a model configuration ({@code .config} file).
 */
public class SqlfactType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fact;
	private String expression;
	private String aggregation;
	private String match;

	public String getFact() {
		return fact;
	}

	public String getExpression() {
		return expression;
	}

	public String getAggregation() {
		return aggregation;
	}

	public String getMatch() {
		return match;
	}
}
