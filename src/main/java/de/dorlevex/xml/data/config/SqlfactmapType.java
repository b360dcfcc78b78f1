/*
 * Groups one SQL fact mapping: the database and query options, then ordered lists of facts,
 * dimensions and stores, each holding its own element type. It is ConfigurationTypeContent, and
 * callers reach the nested settings through the list getters, which hand out the live lists.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <sqlfactmap>} element of a model configuration ({@code .config} file).
 */
public class SqlfactmapType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean active = true;
	private String database;
	private String where;
	private String order;
	private String match;
	private String matchMode;
	private boolean orderDescending;
	private boolean distinct;
	/**
	 * Loading is on and storing is off unless set otherwise; active also starts at true.
	 */
	private boolean load = true;
	private boolean store;
	private String tableOrder;
	/**
	 * These three public fields have no getters and are read directly; visible starts at true and
	 * keepAdhocCube at false.
	 */
	public String description;
	public boolean visible = true;
	public boolean keepAdhocCube;
	/**
	 * Zero when not set.
	 */
	private int fetchSize;
	private List<SqlfactType> facts = new ArrayList<SqlfactType>();
	private List<SqldimensionType> dimensions = new ArrayList<SqldimensionType>();
	private List<StoreType> stores = new ArrayList<StoreType>();

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public String getDatabase() {
		return database;
	}

	public String getWhere() {
		return where;
	}

	public String getOrder() {
		return order;
	}

	public String getMatch() {
		return match;
	}

	public String getMatchMode() {
		return matchMode;
	}

	public boolean isOrderDescending() {
		return orderDescending;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isLoad() {
		return load;
	}

	public boolean isStore() {
		return store;
	}

	public String getTableOrder() {
		return tableOrder;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Returns the stored list, not a copy, and getDimensions and getStores do the same, so changes
	 * made by callers land in this fact map.
	 */
	public List<SqlfactType> getFacts() {
		return facts;
	}

	public List<SqldimensionType> getDimensions() {
		return dimensions;
	}

	public List<StoreType> getStores() {
		return stores;
	}
}
