/*
 * Holds the settings of one pivot table as read from the query document, with one header list per
 * axis. It implements both MultipleQueryContent and BlockTypeContent, so it can sit directly below
 * the query root or inside a block. Because of the second interface, QueryConverter moves
 * root-level tables into the new top block. Every getter returns its field unchanged, and getX and
 * getY hand out the live lists.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One pivot table: table attributes (expressions) and the header trees of both axes.
 */
public class QueryType implements Serializable, IsSerializable, MultipleQueryContent, BlockTypeContent {
	private String filter;
	private String subcube;
	private String supressrows;
	private String supresscols;
	private String spanHeaders;
	private String spanBody;
	private String highlightColor;
	private String fixedColumns;
	private String fixedRows;
	private String fixedColumnWidths;
	private String useFastToDoList;
	private String useFastCalculation;
	/**
	 * The corner* fields all describe one cell, the table corner: its text, alignment, font,
	 * colours and a colour for each of its four borders.
	 */
	private String cornertext;
	private String corneralign;
	private String cornervalign;
	private String cornerfont;
	private String cornerfontsize;
	private String cornerfontweight;
	private String cornercolor;
	private String cornerbackground;
	private String cornerleftcolor;
	private String cornerrightcolor;
	private String cornertopcolor;
	private String cornerbottomcolor;
	/**
	 * These are the only primitive settings. Java starts them as false, while the string settings
	 * start as null.
	 */
	private boolean showEmptyHeaders;
	private boolean alwaysShowCorner;
	/**
	 * Declared as ArrayList rather than List. XMLHelper.fillLists still refills a null one,
	 * because its check accepts any field type that ArrayList is assignable to.
	 */
	private ArrayList<HeaderType> x = new ArrayList<HeaderType>();
	private ArrayList<HeaderType> y = new ArrayList<HeaderType>();

	public String getFilter() {
		return filter;
	}

	public String getSubcube() {
		return subcube;
	}

	public String getSupressrows() {
		return supressrows;
	}

	public String getSupresscols() {
		return supresscols;
	}

	public String getSpanHeaders() {
		return spanHeaders;
	}

	public String getSpanBody() {
		return spanBody;
	}

	public String getHighlightColor() {
		return highlightColor;
	}

	public String getFixedColumns() {
		return fixedColumns;
	}

	public String getFixedRows() {
		return fixedRows;
	}

	public String getFixedColumnWidths() {
		return fixedColumnWidths;
	}

	public String getUseFastToDoList() {
		return useFastToDoList;
	}

	public String getUseFastCalculation() {
		return useFastCalculation;
	}

	public String getCornertext() {
		return cornertext;
	}

	public String getCorneralign() {
		return corneralign;
	}

	public String getCornervalign() {
		return cornervalign;
	}

	public String getCornerfont() {
		return cornerfont;
	}

	public String getCornerfontsize() {
		return cornerfontsize;
	}

	public String getCornerfontweight() {
		return cornerfontweight;
	}

	public String getCornercolor() {
		return cornercolor;
	}

	public String getCornerbackground() {
		return cornerbackground;
	}

	public String getCornerleftcolor() {
		return cornerleftcolor;
	}

	public String getCornerrightcolor() {
		return cornerrightcolor;
	}

	public String getCornertopcolor() {
		return cornertopcolor;
	}

	public String getCornerbottomcolor() {
		return cornerbottomcolor;
	}

	public boolean isShowEmptyHeaders() {
		return showEmptyHeaders;
	}

	public boolean isAlwaysShowCorner() {
		return alwaysShowCorner;
	}

	public ArrayList<HeaderType> getX() {
		return x;
	}

	public ArrayList<HeaderType> getY() {
		return y;
	}
}
