/*
 * Holds one select as written in the query document: its name and type, the option, text, default
 * and match settings as strings, its look, and its own attribute list. It implements only
 * MultipleQueryContent and not BlockTypeContent. For that reason QueryConverter leaves a
 * root-level select where it is instead of moving it into the top block.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A select: its options, texts, default and matching are expressions.
 */
public class SelectType implements Serializable, IsSerializable, MultipleQueryContent {
	private String name;
	private String type;
	private String title;
	private String text;
	private String options;
	private String defaultValue;
	private String match;
	/**
	 * visible is a string here, but RselectType holds a boolean of the same name.
	 */
	private String visible;
	private String width;
	private String height;
	private String border;
	private String background;
	private String font;
	private String fontSize;
	/**
	 * submit, useFilter and needsSelection reappear by name as booleans in RselectType.
	 */
	private boolean submit;
	private boolean useFilter;
	private boolean needsSelection;
	private List<AttributeType> attributes = new ArrayList<AttributeType>();

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getOptions() {
		return options;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getMatch() {
		return match;
	}

	public String getVisible() {
		return visible;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getBorder() {
		return border;
	}

	public String getBackground() {
		return background;
	}

	public String getFont() {
		return font;
	}

	public String getFontSize() {
		return fontSize;
	}

	public boolean isSubmit() {
		return submit;
	}

	public boolean isUseFilter() {
		return useFilter;
	}

	public boolean isNeedsSelection() {
		return needsSelection;
	}

	public List<AttributeType> getAttributes() {
		return attributes;
	}
}
