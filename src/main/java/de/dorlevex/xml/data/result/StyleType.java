/*
 * Carries one cell style of a result table, found by its id. It holds alignment, colours and font,
 * plus a border and a padding value for each of the four sides, all as strings.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A cell style of a result table, referenced by ValueType.style.
 */
public class StyleType implements Serializable, IsSerializable {
	public String id;
	public String align;
	public String valign;
	public String color;
	public String background;
	public String font;
	public String fontSize;
	public String fontWeight;
	public String leftborder;
	public String rightborder;
	public String topborder;
	public String bottomborder;
	public String leftpadding;
	public String rightpadding;
	public String toppadding;
	public String bottompadding;
}
