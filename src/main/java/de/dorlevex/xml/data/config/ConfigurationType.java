/*
 * Holds the root settings of a model configuration, with defaults that apply whenever a value is
 * not set: load timeout 3600, query and error timeouts 300, maximum result size 100000 and maximum
 * selector size 10000. The idle timeout defaults to 0 and every flag to false. The class offers
 * getters only. The child elements are kept in a single mutable list that getContent hands out
 * directly, so callers read and add to that same list.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <configuration>} element of a model configuration ({@code .config} file).
 */
public class ConfigurationType implements Serializable {
	private static final long serialVersionUID = 1L;

	private int loadTimeout = 3600;
	private int queryTimeout = 300;
	private int idleTimeout;
	private int errorTimeout = 300;
	private int maxResultSize = 100000;
	private int maxSelectorSize = 10000;
	private boolean autoStart;
	private boolean buildOfflineStores;
	private boolean useFastToDoLists;
	private boolean useFastCalculation;
	private String preprocessor;
	private String licenseCode;
	private String globalFilter;
	/**
	 * Holds child elements of any kind marked by ConfigurationTypeContent, in the order they were
	 * added.
	 */
	private List<ConfigurationTypeContent> content = new ArrayList<ConfigurationTypeContent>();

	public int getLoadTimeout() {
		return loadTimeout;
	}

	public int getQueryTimeout() {
		return queryTimeout;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public int getErrorTimeout() {
		return errorTimeout;
	}

	public int getMaxResultSize() {
		return maxResultSize;
	}

	public int getMaxSelectorSize() {
		return maxSelectorSize;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public boolean isBuildOfflineStores() {
		return buildOfflineStores;
	}

	public boolean isUseFastToDoLists() {
		return useFastToDoLists;
	}

	public boolean isUseFastCalculation() {
		return useFastCalculation;
	}

	public String getPreprocessor() {
		return preprocessor;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public String getGlobalFilter() {
		return globalFilter;
	}

	public List<ConfigurationTypeContent> getContent() {
		return content;
	}
}
