package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <grant>} element of a model configuration ({@code .config} file).
 */
public class GrantType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action = "read";
	private String expression;

	public String getAction() {
		return action;
	}

	public String getExpression() {
		return expression;
	}
}
