/*
 * Holds one dimension of a model configuration: its name, caption, type, storage, cron,
 * default-text and bookmark attribute names, maximum size, visibility, a key, a list of grants and
 * its key loaders. maxSize defaults to Integer.MAX_VALUE and visible defaults to true; the other
 * flags default to false. Setters exist for type, cron, defaultTextAttribute, maxSize, visible and
 * description, so those values can be changed after the object is read.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <dimension>} element of a model configuration ({@code .config} file).
 */
public class DimensionType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	private String name;
	private String caption;
	private String type;
	private String storage;
	private String cron;
	private String defaultTextAttribute;
	private String bookmarkAttribute;
	/**
	 * Set to Integer.MAX_VALUE when the configuration gives no value.
	 */
	private int maxSize = Integer.MAX_VALUE;
	private boolean cacheAccessRights;
	private boolean visible = true;
	private String description;
	private String levelNames;
	private boolean loadChildren;
	/**
	 * Null until it is set, because no default key is created, unlike the two lists below, which
	 * start empty.
	 */
	private KeyType key;
	private List<GrantType> grants = new ArrayList<GrantType>();
	/**
	 * Holds key loaders of the kinds marked by DimensionTypeContent, in insertion order, and
	 * getContent returns this live list.
	 */
	private List<DimensionTypeContent> content = new ArrayList<DimensionTypeContent>();

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStorage() {
		return storage;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public String getDefaultTextAttribute() {
		return defaultTextAttribute;
	}

	public void setDefaultTextAttribute(String defaultTextAttribute) {
		this.defaultTextAttribute = defaultTextAttribute;
	}

	public String getBookmarkAttribute() {
		return bookmarkAttribute;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isCacheAccessRights() {
		return cacheAccessRights;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLevelNames() {
		return levelNames;
	}

	public boolean isLoadChildren() {
		return loadChildren;
	}

	public KeyType getKey() {
		return key;
	}

	public List<GrantType> getGrants() {
		return grants;
	}

	public List<DimensionTypeContent> getContent() {
		return content;
	}
}
