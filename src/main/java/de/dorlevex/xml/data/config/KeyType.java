/*
 * Holds one key element of a dimension configuration: its id, level name, type, format, unit,
 * description and visibility, plus an untyped list of nested content.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <key>} element of a model configuration ({@code .config} file).
 */
public class KeyType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String levelName;
	private String type;
	private String format;
	private String unit;
	private boolean visible = true;
	private String description;
	/**
	 * Declared as Object, so a reader must check each element's type before casting it. The list
	 * starts empty, and the getter returns this same list.
	 */
	private List<Object> content = new ArrayList<Object>();

	public String getId() {
		return id;
	}

	public String getLevelName() {
		return levelName;
	}

	public String getType() {
		return type;
	}

	public String getFormat() {
		return format;
	}

	public String getUnit() {
		return unit;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getDescription() {
		return description;
	}

	public List<Object> getContent() {
		return content;
	}
}
