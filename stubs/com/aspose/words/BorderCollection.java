/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * The four borders of a cell.
 */
public class BorderCollection {
	private final Border left = new Border();
	private final Border right = new Border();
	private final Border top = new Border();
	private final Border bottom = new Border();

	public Border getLeft() {
		return left;
	}

	public Border getRight() {
		return right;
	}

	public Border getTop() {
		return top;
	}

	public Border getBottom() {
		return bottom;
	}

	public void setLineStyle(int lineStyle) {
		left.setLineStyle(lineStyle);
		right.setLineStyle(lineStyle);
		top.setLineStyle(lineStyle);
		bottom.setLineStyle(lineStyle);
	}
}
