package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <linkexpression>} element of a model configuration ({@code .config} file).
 */
public class LinkexpressionType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sourceExpression;
	private String operator;
	private String targetExpression;

	public String getSourceExpression() {
		return sourceExpression;
	}

	public String getOperator() {
		return operator;
	}

	public String getTargetExpression() {
		return targetExpression;
	}
}
