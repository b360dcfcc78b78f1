package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <alias>} element of a model configuration ({@code .config} file).
 */
public class AliasType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String table;
	private String where;

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public String getWhere() {
		return where;
	}
}
