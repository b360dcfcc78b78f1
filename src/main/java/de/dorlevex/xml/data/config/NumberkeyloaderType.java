/*
 * Holds a numeric key loader's bounds, step, format, parent and level name for a dimension. It is
 * DimensionTypeContent, and its values are read through getters, apart from visible.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * The {@code <numberkeyloader>} element of a model configuration ({@code .config} file).
 */
public class NumberkeyloaderType implements DimensionTypeContent {
	private static final long serialVersionUID = 1L;

	private String parent;
	private int min;
	private int max;
	/**
	 * Step starts at 1, while min and max start at 0 when not set.
	 */
	private int step = 1;
	private String format;
	private String levelName;
	/**
	 * Public with no getter, so callers read the field directly; it is true unless set otherwise.
	 */
	public boolean visible = true;

	public String getParent() {
		return parent;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getStep() {
		return step;
	}

	public String getFormat() {
		return format;
	}

	public String getLevelName() {
		return levelName;
	}
}
