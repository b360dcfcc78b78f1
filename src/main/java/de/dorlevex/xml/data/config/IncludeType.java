package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <include>} element of a model configuration ({@code .config} file).
 */
public class IncludeType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	private String model;

	public String getModel() {
		return model;
	}
}
