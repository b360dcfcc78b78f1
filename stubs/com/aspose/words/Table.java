/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of rows (DocumentBuilder.startTable .. endTable).
 */
class Table extends CompositeNode {

	/**
	 * Cell widths in points, one array per row. Cells without a width share what the others
	 * leave of avail (at least 12 pt each); a table wider than avail is narrowed to fit.
	 */
	List<double[]> cellWidths(double avail) {
		List<double[]> widths = new ArrayList<double[]>();
		double max = 0;
		for (Node n : children) {
			Row row = (Row) n;
			double[] w = new double[row.children.size()];
			double fixed = 0;
			int open = 0;
			for (int i = 0; i < w.length; i++) {
				w[i] = ((Cell) row.children.get(i)).getCellFormat().effectiveWidth();
				if (w[i] > 0) {
					fixed += w[i];
				} else {
					open++;
				}
			}
			double sum = fixed;
			if (open > 0) {
				double share = Math.max(12, (avail - fixed) / open);
				for (int i = 0; i < w.length; i++) {
					if (w[i] <= 0) {
						w[i] = share;
						sum += share;
					}
				}
			}
			max = Math.max(max, sum);
			widths.add(w);
		}
		if (avail > 0 && max > avail) {
			double scale = avail / max;
			for (double[] w : widths) {
				for (int i = 0; i < w.length; i++) {
					w[i] *= scale;
				}
			}
		}
		return widths;
	}
}
