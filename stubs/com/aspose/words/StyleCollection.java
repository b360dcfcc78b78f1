/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in styles of a blank document: "Normal" first, then "Heading 1" to "Heading 9".
 */
public class StyleCollection {
	private final List<Style> styles = new ArrayList<Style>();

	StyleCollection() {
		styles.add(new Style("Normal", "Times New Roman", 12, false, 0, 0, 9));
		double[] sizes = { 16, 14, 13, 12, 12, 12, 11, 11, 11 };
		for (int n = 1; n <= 9; n++) {
			styles.add(new Style("Heading " + n, "Arial", sizes[n - 1], true, 12, 3, n - 1));
		}
	}

	/**
	 * Null for a name the document does not hold.
	 */
	public Style get(String name) {
		for (Style style : styles) {
			if (style.name.equalsIgnoreCase(name)) {
				return style;
			}
		}
		return null;
	}

	public Style get(int index) {
		return styles.get(index);
	}
}
