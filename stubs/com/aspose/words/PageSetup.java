/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * A4 portrait with 72 pt margins, in points.
 */
public class PageSetup {
	double pageWidth = 595.3;
	double pageHeight = 841.9;
	double leftMargin = 72;
	double rightMargin = 72;
	double topMargin = 72;
	double bottomMargin = 72;

	public double getPageWidth() {
		return pageWidth;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}
}
