/*
 * Holds a block text, given as a fixed value or as a formula, with color, font, indent and
 * newsticker settings, all as strings. It is both BlockTypeContent and MultipleQueryContent, so it
 * can sit in a block's content list. Only getters are declared.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A text of a block: the value, or the formula that computes it, and its look.
 */
public class CommentType implements Serializable, IsSerializable, MultipleQueryContent, BlockTypeContent {
	private String formula;
	private String color;
	private String font;
	private String fontSize;
	private String fontWeight;
	private String textIndent;
	/**
	 * A string like the other settings, not a boolean, so the reader decides how to interpret it.
	 */
	private String newsticker;
	private String value;

	public String getFormula() {
		return formula;
	}

	public String getColor() {
		return color;
	}

	public String getFont() {
		return font;
	}

	public String getFontSize() {
		return fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public String getTextIndent() {
		return textIndent;
	}

	public String getNewsticker() {
		return newsticker;
	}

	public String getValue() {
		return value;
	}
}
