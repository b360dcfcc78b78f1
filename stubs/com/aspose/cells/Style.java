/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * Cell style. Alignments: 1 left/top, 2 center, 3 right/bottom. Pattern 1 fills the cell with
 * the colour. Border index 0 left, 1 right, 2 top, 3 bottom; line style 1 is thin.
 */
public class Style {
	short hAlignment;
	short vAlignment;
	short patternStyle;
	Color color;
	int rotation;
	boolean textWrapped;
	final int[] borderLines = new int[4];
	final Color[] borderColors = new Color[4];
	Font font;
	String custom;

	Style() {
	}

	public void setHAlignment(short alignment) {
		this.hAlignment = alignment;
	}

	public void setVAlignment(short alignment) {
		this.vAlignment = alignment;
	}

	public void setPatternStyle(short patternStyle) {
		this.patternStyle = patternStyle;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setTextWrapped(boolean textWrapped) {
		this.textWrapped = textWrapped;
	}

	public void setBorderLine(int index, int lineStyle) {
		borderLines[index] = lineStyle;
	}

	public void setBorderColor(int index, Color color) {
		borderColors[index] = color;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Number format, e.g. "#,##0.00".
	 */
	public void setCustom(String custom) {
		this.custom = custom;
	}
}
