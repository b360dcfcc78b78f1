/*
 * Holds one expression key loader of a dimension: its expression, parent, level name and mode,
 * which defaults to "insert", plus an untyped list of child content that starts empty.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <expressionkeyloader>} element of a model configuration ({@code .config} file).
 */
public class ExpressionkeyloaderType implements DimensionTypeContent {
	private static final long serialVersionUID = 1L;

	private String expression;
	private String parent;
	private String mode = "insert";
	private String levelName;
	/**
	 * Public with no getter, unlike the other fields, and it defaults to true.
	 */
	public boolean visible = true;
	private List<Object> content = new ArrayList<Object>();

	public String getExpression() {
		return expression;
	}

	public String getParent() {
		return parent;
	}

	public String getMode() {
		return mode;
	}

	public String getLevelName() {
		return levelName;
	}

	public List<Object> getContent() {
		return content;
	}
}
