/*
 * Indexes StyleType objects by id for lookup. A null list gives an empty index, and a repeated id
 * keeps the last style.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.StyleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StyleParser {

	private Map<String, StyleType> styles;

	public StyleParser(ArrayList<StyleType> styleArray) {
		styles = new HashMap<String, StyleType>();
		if (styleArray == null) {
			return;
		}
		for (StyleType style : styleArray) {
			styles.put(style.id, style);
		}
	}

	public StyleType get(String id) {
		if (id == null) {
			return null;
		}
		return styles.get(id);
	}

}
