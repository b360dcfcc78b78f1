/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;

/**
 * The 56 workbook colours, Excel's default palette at first.
 */
public class Palette {
	private final Color[] colors = new Color[56];

	Palette() {
		Map<Integer, HSSFColor> defaults = HSSFColor.getIndexHash();
		for (int n = 0; n < colors.length; n++) {
			HSSFColor c = defaults.get(n + 8);
			short[] rgb = c == null ? new short[] { 0, 0, 0 } : c.getTriplet();
			colors[n] = new Color(rgb[0], rgb[1], rgb[2]);
		}
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public void setColor(int index, Color color) {
		colors[index] = color;
	}
}
