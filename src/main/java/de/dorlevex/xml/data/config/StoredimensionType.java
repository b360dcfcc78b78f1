package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <storedimension>} element of a model configuration ({@code .config} file).
 */
public class StoredimensionType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dimension;
	private String mode;

	public String getDimension() {
		return dimension;
	}

	public String getMode() {
		return mode;
	}
}
