/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.Color;

/**
 * One side of a cell border; LineStyle.NONE draws nothing.
 */
public class Border {
	Color color = Color.BLACK;
	double lineWidth = 0.5;
	int lineStyle = LineStyle.NONE;

	public void setColor(Color color) {
		this.color = color;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	boolean isVisible() {
		return lineStyle != LineStyle.NONE && lineWidth > 0;
	}
}
