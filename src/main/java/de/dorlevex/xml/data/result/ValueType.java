/*
 * Carries one table cell: raw and display text, a style id that matches a StyleType id, its size,
 * link settings and flags. colspan and rowspan are strings, while spanned is a separate boolean.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * One cell of a result table: raw and display value, style id, link, spans and flags.
 */
public class ValueType implements Serializable, IsSerializable {
	public String id;
	public String raw;
	public String display;
	public String type;
	public String style;
	public String colspan;
	public String rowspan;
	public String width;
	public String height;
	public String imageWidth;
	public String imageHeight;
	public String link;
	public String linkname;
	public String linkparameters;
	public String linktarget;
	public String linkicon;
	public String inputid;
	public String assertion;
	public boolean header;
	public boolean corner;
	public boolean hidden;
	public boolean spanned;
	public boolean rotate;
	public boolean drilldown;
	public boolean drilldownOptions;
}
