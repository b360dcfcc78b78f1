/*
 * Carries one select of a result: its look, its option, text, default and match expressions, its
 * option list and the current selection. Extending BasicRselectType lets it share a list with
 * RselectgroupType.
 */
package de.dorlevex.xml.data.result;

import java.util.ArrayList;

/**
 * An evaluated select: its options, the current selection and its look.
 */
public class RselectType extends BasicRselectType {
	public String name;
	public String type;
	public String dimension;
	public String title;
	public String text;
	public String optionExpression;
	public String textExpression;
	public String defaultExpression;
	public String matchExpression;
	public String width;
	public String height;
	public String border;
	public String background;
	public String font;
	public String fontSize;
	public boolean submit;
	public boolean useFilter;
	public boolean needsSelection;
	public boolean hasSelection;
	public boolean visible;
	public int titleWidth;
	public int titleHeight;
	public ArrayList<RattributeType> attributes = new ArrayList<RattributeType>();
	public ArrayList<RselectoptionType> options = new ArrayList<RselectoptionType>();
	/**
	 * This is an array that is never initialised here, so it stays null until it is set.
	 * XMLHelper.fillLists only replaces null list fields, not arrays.
	 */
	public String[] selection;
}
