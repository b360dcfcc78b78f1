/*
 * Configures a key loader that fills a dimension from a database expression, with parent linking,
 * ordering, checks, filtering, formatting and null handling. It is DimensionTypeContent and also
 * carries a content list of untyped children. All of its fields are private and read through
 * getters, so nothing in the class changes them after construction.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <sqlkeyloader>} element of a model configuration ({@code .config} file).
 */
public class SqlkeyloaderType implements DimensionTypeContent {
	private static final long serialVersionUID = 1L;

	private String database;
	private String expression;
	private String format;
	private String parent;
	private String parentformat;
	private String parentPrefix;
	/**
	 * The parent has separate strings for format, prefix, dimension and null value, beside the
	 * parent expression itself.
	 */
	private String parentdimension;
	private String parentNullValue;
	private String order;
	private boolean orderById;
	private boolean orderDescending;
	private String check;
	private String where;
	private String nullValue;
	/**
	 * Mode defaults to "insert" here, while SqldimensionType defaults its mode to "complete".
	 */
	private String mode = "insert";
	private String levelName;
	private String prefix;
	private boolean recursive;
	private boolean trim;
	private boolean trimparent;
	private boolean distinct;
	private boolean ignoreHierachyViolation;
	/**
	 * Visible starts at true; the other booleans start at false and fetchSize starts at 0.
	 */
	private boolean visible = true;
	private int fetchSize;
	/**
	 * Typed as List<Object>, so any kind of element can be stored, and readers must check each
	 * element's type.
	 */
	private List<Object> content = new ArrayList<Object>();

	public String getDatabase() {
		return database;
	}

	public String getExpression() {
		return expression;
	}

	public String getFormat() {
		return format;
	}

	public String getParent() {
		return parent;
	}

	public String getParentformat() {
		return parentformat;
	}

	public String getParentPrefix() {
		return parentPrefix;
	}

	public String getParentdimension() {
		return parentdimension;
	}

	public String getParentNullValue() {
		return parentNullValue;
	}

	public String getOrder() {
		return order;
	}

	public boolean isOrderById() {
		return orderById;
	}

	public boolean isOrderDescending() {
		return orderDescending;
	}

	public String getCheck() {
		return check;
	}

	public String getWhere() {
		return where;
	}

	public String getNullValue() {
		return nullValue;
	}

	public String getMode() {
		return mode;
	}

	public String getLevelName() {
		return levelName;
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public boolean isTrim() {
		return trim;
	}

	public boolean isTrimparent() {
		return trimparent;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isIgnoreHierachyViolation() {
		return ignoreHierachyViolation;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Returns the stored list itself, so changes made by callers show up in this loader.
	 */
	public List<Object> getContent() {
		return content;
	}
}
