/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Text settings of a text box shape.
 */
public class TextBox {
	int layoutFlow;
	double marginTop = 3.6;
	double marginBottom = 3.6;
	double marginLeft = 7.2;
	double marginRight = 7.2;
	boolean fitShapeToText;

	public void setLayoutFlow(int layoutFlow) {
		this.layoutFlow = layoutFlow;
	}

	public void setInternalMarginTop(double margin) {
		this.marginTop = margin;
	}

	public void setInternalMarginBottom(double margin) {
		this.marginBottom = margin;
	}

	public void setInternalMarginLeft(double margin) {
		this.marginLeft = margin;
	}

	public void setInternalMarginRight(double margin) {
		this.marginRight = margin;
	}

	public void setFitShapeToText(boolean fit) {
		this.fitShapeToText = fit;
	}
}
