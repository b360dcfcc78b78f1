/*
 * Holds a report block whose layout and behaviour attributes are all kept as raw strings, plus an
 * ordered content list of BlockTypeContent children. Because BlockType is itself BlockTypeContent,
 * blocks nest into a tree of any depth. Only model, format and collapse have setters. findSelector
 * picks the first SelectorType among the direct children.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A block of a report: layout attributes (expressions), an optional iteration and its content
 * (sub-blocks, queries, comments, one selector, attributes).
 */
public class BlockType implements Serializable, IsSerializable, MultipleQueryContent, BlockTypeContent {
	private String id;
	private String model;
	private String format;
	private String filter;
	private String iteration;
	/**
	 * Even visible, width, height and refreshTime are strings, so any conversion to booleans or
	 * numbers happens where they are read.
	 */
	private String visible;
	private String title;
	private String titleAlign;
	private String exportTitle;
	private String color;
	private String background;
	private String font;
	private String fontSize;
	private String fontWeight;
	private String border;
	private String padding;
	private String width;
	private String height;
	private String keepTogether;
	private String export;
	private String pagebreak;
	private String collapse;
	private String submitToParent;
	private String enableFullscreen;
	private String refreshTime;
	private String animationDelay;
	/**
	 * Typed as BlockTypeContent, so HeaderType, which is only MultipleQueryContent, cannot be
	 * added here directly.
	 */
	private List<BlockTypeContent> content = new ArrayList<BlockTypeContent>();

	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public String getFormat() {
		return format;
	}

	public String getFilter() {
		return filter;
	}

	public String getIteration() {
		return iteration;
	}

	public String getVisible() {
		return visible;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleAlign() {
		return titleAlign;
	}

	public String getExportTitle() {
		return exportTitle;
	}

	public String getColor() {
		return color;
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

	public String getFontWeight() {
		return fontWeight;
	}

	public String getBorder() {
		return border;
	}

	public String getPadding() {
		return padding;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getKeepTogether() {
		return keepTogether;
	}

	public String getExport() {
		return export;
	}

	public String getPagebreak() {
		return pagebreak;
	}

	public String getCollapse() {
		return collapse;
	}

	public String getSubmitToParent() {
		return submitToParent;
	}

	public String getEnableFullscreen() {
		return enableFullscreen;
	}

	public String getRefreshTime() {
		return refreshTime;
	}

	public String getAnimationDelay() {
		return animationDelay;
	}

	/**
	 * Returns the stored list itself, so callers that change it change this block.
	 */
	public List<BlockTypeContent> getContent() {
		return content;
	}

	/**
	 * One of only three setters, with setFormat and setCollapse; every other field keeps the value
	 * it had at creation.
	 */
	public void setModel(String model) {
		this.model = model;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setCollapse(String collapse) {
		this.collapse = collapse;
	}

	/**
	 * @return the first selector of the content, or null
	 */
	public SelectorType findSelector() {
		// Scans only the direct children, in list order, and returns on the first match. For
		// content [comment, selector A, block, selector B] it returns A, and a selector inside the
		// sub-block is never found. An empty list, or one without a selector, yields null.
		for (BlockTypeContent o : content) {
			if (o instanceof SelectorType) {
				return (SelectorType) o;
			}
		}
		return null;
	}
}
