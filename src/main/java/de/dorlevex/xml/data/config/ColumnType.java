package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <column>} element of a model configuration ({@code .config} file).
 */
public class ColumnType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
