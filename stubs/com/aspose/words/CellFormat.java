/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Cell width, padding, shading, borders, merge and vertical alignment; sizes in points.
 */
public class CellFormat {
	double width;
	PreferredWidth preferredWidth;
	double leftPadding;
	double rightPadding;
	double topPadding;
	double bottomPadding;
	Shading shading;
	BorderCollection borders;
	int horizontalMerge;
	int verticalMerge;
	int verticalAlignment;

	CellFormat() {
		clearFormatting();
	}

	public void clearFormatting() {
		width = 0;
		preferredWidth = null;
		leftPadding = 5.4;
		rightPadding = 5.4;
		topPadding = 0;
		bottomPadding = 0;
		shading = new Shading();
		borders = new BorderCollection();
		horizontalMerge = CellMerge.NONE;
		verticalMerge = CellMerge.NONE;
		verticalAlignment = CellVerticalAlignment.TOP;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setPreferredWidth(PreferredWidth preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	public void setLeftPadding(double padding) {
		this.leftPadding = padding;
	}

	public void setRightPadding(double padding) {
		this.rightPadding = padding;
	}

	public void setTopPadding(double padding) {
		this.topPadding = padding;
	}

	public void setBottomPadding(double padding) {
		this.bottomPadding = padding;
	}

	public Shading getShading() {
		return shading;
	}

	public BorderCollection getBorders() {
		return borders;
	}

	public void setHorizontalMerge(int merge) {
		this.horizontalMerge = merge;
	}

	public void setVerticalMerge(int merge) {
		this.verticalMerge = merge;
	}

	public void setVerticalAlignment(int alignment) {
		this.verticalAlignment = alignment;
	}

	/**
	 * The preferred width, else the width; 0 if neither is set.
	 */
	double effectiveWidth() {
		if (preferredWidth != null && preferredWidth.points > 0) {
			return preferredWidth.points;
		}
		return width;
	}
}
