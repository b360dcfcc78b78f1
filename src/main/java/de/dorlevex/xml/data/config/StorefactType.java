package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <storefact>} element of a model configuration ({@code .config} file).
 */
public class StorefactType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fact;
	private String aggregation;

	public String getFact() {
		return fact;
	}

	public String getAggregation() {
		return aggregation;
	}
}
