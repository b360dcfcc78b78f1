/*
 * Holds one configured link as read-only values plus an ordered list of LinkexpressionType
 * entries. The class declares only getters, so nothing in it changes a field after construction.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <link>} element of a model configuration ({@code .config} file).
 */
public class LinkType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * A link counts as active unless set otherwise, because the field starts at true.
	 */
	private boolean active = true;
	private String direction;
	private boolean mandatory;
	private String whereExpression;
	private List<LinkexpressionType> expressions = new ArrayList<LinkexpressionType>();

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public String getDirection() {
		return direction;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public String getWhereExpression() {
		return whereExpression;
	}

	/**
	 * Returns the stored list itself, not a copy, so callers that add or remove entries change
	 * this link's expressions.
	 */
	public List<LinkexpressionType> getExpressions() {
		return expressions;
	}
}
