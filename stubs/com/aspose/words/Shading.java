/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.Color;

/**
 * Cell background; null is transparent.
 */
public class Shading {
	Color background;

	public void setBackgroundPatternColor(Color color) {
		this.background = color;
	}
}
