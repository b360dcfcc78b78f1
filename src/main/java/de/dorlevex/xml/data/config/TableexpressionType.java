/*
 * Holds one named table expression: the table it belongs to, the expression text, a type and the
 * used tables as a single string. Only getters are declared.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <tableexpression>} element of a model configuration ({@code .config} file).
 */
public class TableexpressionType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String table;
	private String expression;
	private String type;
	/**
	 * One string, not a list, so any split into several tables is left to the reader.
	 */
	private String usedTables;

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public String getExpression() {
		return expression;
	}

	public String getType() {
		return type;
	}

	public String getUsedTables() {
		return usedTables;
	}
}
