/*
 * Holds one file cache entry of a model configuration: a name, a file name, a match string, a cron
 * and an optional maximum age. active defaults to true.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <filecache>} element of a model configuration ({@code .config} file).
 */
public class FilecacheType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	private String name;
	private String filename;
	private String match;
	/**
	 * An Integer rather than an int, so null marks an unset maximum age.
	 */
	private Integer maxage;
	private String cron;
	private boolean active = true;

	public String getName() {
		return name;
	}

	public String getFilename() {
		return filename;
	}

	public String getMatch() {
		return match;
	}

	public Integer getMaxage() {
		return maxage;
	}

	public String getCron() {
		return cron;
	}

	public boolean isActive() {
		return active;
	}
}
