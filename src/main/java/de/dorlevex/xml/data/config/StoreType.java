/*
 * Describes a store: its match, granularity, fetch size, in-memory flags, a build schedule as a
 * cron pattern, a timeout and a retry count. It also holds ordered lists of store dimensions and
 * store facts. Only getters are declared.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <store>} element of a model configuration ({@code .config} file).
 */
public class StoreType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean active = true;
	private String match;
	private int granularity;
	private int fetchSize;
	private boolean optimizeInMemory;
	private boolean storeInMemory;
	private String cronPattern;
	/**
	 * A long that starts at 3600 when not set; granularity, fetchSize and buildRetryCount start at
	 * 0.
	 */
	private long buildTimeout = 3600;
	private String validateBuild;
	private int buildRetryCount;
	private List<StoredimensionType> dimensions = new ArrayList<StoredimensionType>();
	private List<StorefactType> facts = new ArrayList<StorefactType>();

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public String getMatch() {
		return match;
	}

	public int getGranularity() {
		return granularity;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * A boolean getter named with get rather than is, as getStoreInMemory also is; callers must
	 * use these exact names.
	 */
	public boolean getOptimizeInMemory() {
		return optimizeInMemory;
	}

	public boolean getStoreInMemory() {
		return storeInMemory;
	}

	public String getCronPattern() {
		return cronPattern;
	}

	public long getBuildTimeout() {
		return buildTimeout;
	}

	public String getValidateBuild() {
		return validateBuild;
	}

	public int getBuildRetryCount() {
		return buildRetryCount;
	}

	/**
	 * Returns the stored list, not a copy, and getFacts does the same.
	 */
	public List<StoredimensionType> getDimensions() {
		return dimensions;
	}

	public List<StorefactType> getFacts() {
		return facts;
	}
}
