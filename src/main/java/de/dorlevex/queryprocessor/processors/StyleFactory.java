/*
 * Deduplicates style property maps into numbered ids and later emits one StyleType per id.
 * createStyle keys each map by its toString text, which is stable because a TreeMap lists entries
 * in key order, and returns the existing id when the same text recurs. The id counter is static,
 * so ids stay distinct across all factory instances while each instance keeps its own maps.
 * createStyleNodes, createStylesNode and get read only what this instance registered.
 */
package de.dorlevex.queryprocessor.processors;

import de.dorlevex.xml.data.result.StyleType;
import de.dorlevex.xml.data.result.StylesType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class StyleFactory {

	private Map<String, String> styleIds = new HashMap<String, String>();
	private Map<String, Map<String, String>> styles = new HashMap<String, Map<String, String>>();
	private static int nextStyleID = 1;

	public StyleFactory() {
	}
	
	public String createStyle(TreeMap<String, String> style) {
		// Empty maps and maps whose values are all null get no id, and null is returned instead.
		if (style.isEmpty()) {
			return null;
		}
		boolean hasContent = false;
		for (Object value : style.values()) {
			if (value != null) {
				hasContent = true;
				break;
			}
		}
		if (!hasContent) {
			return null;
		}
		String styleText = style.toString();
		String id = styleIds.get(styleText);
		if (id != null) {
			return id;
		}

		// The caller's map is stored as given under the new id.
		id = "" + (nextStyleID++);
		styleIds.put(styleText, id);
		styles.put(id, style);
		return id;
	}

	public ArrayList<StyleType> createStyleNodes() {
		ArrayList<StyleType> styleNodes = new ArrayList<StyleType>();
		// Ids are sorted as strings, so "10" comes before "2".
		TreeSet<String> sortedIds = new TreeSet<String>(styles.keySet());
		for (String id : sortedIds) {
			Map<String, String> style = styles.get(id);
			StyleType node = new StyleType();
			styleNodes.add(node);
			node.id = id;
			// The map keys "size" and "weight" feed fontSize and fontWeight. Keys absent from the
			// map leave the field null.
			node.align = style.get("align");
			node.valign = style.get("valign");
			node.color = style.get("color");
			node.background = style.get("background");
			node.font = style.get("font");
			node.fontSize = style.get("size");
			node.fontWeight = style.get("weight");			
                        node.leftborder = style.get("leftborder");
                        node.rightborder = style.get("rightborder");
                        node.topborder = style.get("topborder");
                        node.bottomborder = style.get("bottomborder");
                        node.leftpadding = style.get("leftpadding");
                        node.rightpadding = style.get("rightpadding");
                        node.toppadding = style.get("toppadding");
                        node.bottompadding = style.get("bottompadding");
		}
		return styleNodes;
	}

	public StylesType createStylesNode() {
		StylesType stylesNode = new StylesType();
		// Uses the same sorting and key mapping as createStyleNodes, but the nodes go into a
		// StylesType's content list.
		TreeSet<String> sortedIds = new TreeSet<String>(styles.keySet());
		for (String id : sortedIds) {
			Map<String, String> style = styles.get(id);
			StyleType node = new StyleType();
			stylesNode.getContent().add(node);
			node.id = id;
			node.align = style.get("align");
			node.valign = style.get("valign");
			node.color = style.get("color");
			node.background = style.get("background");
			node.font = style.get("font");
			node.fontSize = style.get("size");
			node.fontWeight = style.get("weight");			
                        node.leftborder = style.get("leftborder");
                        node.rightborder = style.get("rightborder");
                        node.topborder = style.get("topborder");
                        node.bottomborder = style.get("bottomborder");
                        node.leftpadding = style.get("leftpadding");
                        node.rightpadding = style.get("rightpadding");
                        node.toppadding = style.get("toppadding");
                        node.bottompadding = style.get("bottompadding");
		}
		return stylesNode;
	}

	public String get(String id, String name) {
		// A null or unregistered id yields null rather than an error.
		if (id == null) {
			return null;
		}
		Map<String, String> style = styles.get(id);
		if (style == null) {
			return null;
		}
		return style.get(name);
	}
	
}
