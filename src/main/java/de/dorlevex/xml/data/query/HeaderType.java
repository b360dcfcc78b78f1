/*
 * Describes one axis header and, through its own list of HeaderType children, a tree of
 * sub-headers. Its settings cover filtering, iteration, grouping, sorting, drilldown, text, links,
 * alignment, colors, padding and sizes for the header, plus a matching set with the cell prefix.
 * All of them are expression strings, and zOrder is the only number. It is MultipleQueryContent
 * but not BlockTypeContent, and it declares only getters.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A header of an axis with its sub-headers. Every attribute is an expression text.
 */
public class HeaderType implements Serializable, IsSerializable, MultipleQueryContent {
	private String filter;
	private String rowFilter;
	private String iteration;
	private String groupBy;
	private String sort;
	/**
	 * Kept as an expression string like sort, not as a boolean.
	 */
	private String descending;
	/**
	 * Four drilldown settings: the drilldown itself, encapsulate, prefetch, and a drilldown
	 * iteration kept apart from the header's own iteration.
	 */
	private String drilldown;
	private String drilldownEncapsulate;
	private String drilldownPrefetch;
	private String drilldownIteration;
	private String text;
	private String title;
	private String rotate;
	private String visible;
	/**
	 * Header link settings are link, icon, name, keys and target, and the same five exist for
	 * cells under the celllink names.
	 */
	private String link;
	private String linkicon;
	private String linkname;
	private String linkKeys;
	private String linkTarget;
	private String align;
	private String valign;
	private String font;
	private String fontsize;
	private String fontweight;
	private String color;
	private String background;
	/**
	 * Each side has its own color string, and the padding fields below follow the same top,
	 * bottom, left and right split.
	 */
	private String topcolor;
	private String bottomcolor;
	private String leftcolor;
	private String rightcolor;
	private String leftpadding;
	private String rightpadding;
	private String toppadding;
	private String bottompadding;
	private String imageWidth;
	private String imageHeight;
	private String width;
	private String height;
	private String formula;
	private String format;
	private String assertion;
	private String input;
	/**
	 * The cell-prefixed fields mirror the header's own settings for visibility, links, font,
	 * color, alignment, background, side colors, padding and image size, but there is no cell
	 * width or height.
	 */
	private String cellVisible;
	private String celllink;
	private String celllinkname;
	private String celllinkicon;
	private String celllinkKeys;
	private String celllinkTarget;
	private String cellfont;
	private String cellfontsize;
	private String cellfontweight;
	private String cellcolor;
	private String cellalign;
	private String cellvalign;
	private String cellbackground;
	private String celltopcolor;
	private String cellbottomcolor;
	private String cellleftcolor;
	private String cellrightcolor;
	private String celltoppadding;
	private String cellbottompadding;
	private String cellleftpadding;
	private String cellrightpadding;
	private String cellImageWidth;
	private String cellImageHeight;
	/**
	 * The one int field; it starts at 0 when not set and is read through getZOrder.
	 */
	private int zOrder;
	/**
	 * Child headers, each of which can hold its own children, so the structure is a tree of any
	 * depth.
	 */
	private List<HeaderType> headers = new ArrayList<HeaderType>();

	/**
	 * Each String getter returns the raw expression text, or null when the attribute was never
	 * set.
	 */
	public String getFilter() {
		return filter;
	}

	public String getRowFilter() {
		return rowFilter;
	}

	public String getIteration() {
		return iteration;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getSort() {
		return sort;
	}

	public String getDescending() {
		return descending;
	}

	public String getDrilldown() {
		return drilldown;
	}

	public String getDrilldownEncapsulate() {
		return drilldownEncapsulate;
	}

	public String getDrilldownPrefetch() {
		return drilldownPrefetch;
	}

	public String getDrilldownIteration() {
		return drilldownIteration;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public String getRotate() {
		return rotate;
	}

	public String getVisible() {
		return visible;
	}

	public String getLink() {
		return link;
	}

	public String getLinkicon() {
		return linkicon;
	}

	public String getLinkname() {
		return linkname;
	}

	public String getLinkKeys() {
		return linkKeys;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public String getAlign() {
		return align;
	}

	public String getValign() {
		return valign;
	}

	public String getFont() {
		return font;
	}

	public String getFontsize() {
		return fontsize;
	}

	public String getFontweight() {
		return fontweight;
	}

	public String getColor() {
		return color;
	}

	public String getBackground() {
		return background;
	}

	public String getTopcolor() {
		return topcolor;
	}

	public String getBottomcolor() {
		return bottomcolor;
	}

	public String getLeftcolor() {
		return leftcolor;
	}

	public String getRightcolor() {
		return rightcolor;
	}

	public String getLeftpadding() {
		return leftpadding;
	}

	public String getRightpadding() {
		return rightpadding;
	}

	public String getToppadding() {
		return toppadding;
	}

	public String getBottompadding() {
		return bottompadding;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getFormula() {
		return formula;
	}

	public String getFormat() {
		return format;
	}

	public String getAssertion() {
		return assertion;
	}

	public String getInput() {
		return input;
	}

	public String getCellVisible() {
		return cellVisible;
	}

	public String getCelllink() {
		return celllink;
	}

	public String getCelllinkname() {
		return celllinkname;
	}

	public String getCelllinkicon() {
		return celllinkicon;
	}

	public String getCelllinkKeys() {
		return celllinkKeys;
	}

	public String getCelllinkTarget() {
		return celllinkTarget;
	}

	public String getCellfont() {
		return cellfont;
	}

	public String getCellfontsize() {
		return cellfontsize;
	}

	public String getCellfontweight() {
		return cellfontweight;
	}

	public String getCellcolor() {
		return cellcolor;
	}

	public String getCellalign() {
		return cellalign;
	}

	public String getCellvalign() {
		return cellvalign;
	}

	public String getCellbackground() {
		return cellbackground;
	}

	public String getCelltopcolor() {
		return celltopcolor;
	}

	public String getCellbottomcolor() {
		return cellbottomcolor;
	}

	public String getCellleftcolor() {
		return cellleftcolor;
	}

	public String getCellrightcolor() {
		return cellrightcolor;
	}

	public String getCelltoppadding() {
		return celltoppadding;
	}

	public String getCellbottompadding() {
		return cellbottompadding;
	}

	public String getCellleftpadding() {
		return cellleftpadding;
	}

	public String getCellrightpadding() {
		return cellrightpadding;
	}

	public String getCellImageWidth() {
		return cellImageWidth;
	}

	public String getCellImageHeight() {
		return cellImageHeight;
	}

	public int getZOrder() {
		return zOrder;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to it adds sub-headers to this header.
	 */
	public List<HeaderType> getHeaders() {
		return headers;
	}
}
