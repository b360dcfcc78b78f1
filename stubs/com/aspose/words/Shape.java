/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.image.BufferedImage;

/**
 * An inline picture (from DocumentBuilder.insertImage) or a text box floating at (left, top) of
 * the paragraph that holds it; sizes in points.
 */
public class Shape extends CompositeNode {
	final int shapeType;
	double width;
	double height;
	double top;
	double left;
	boolean stroked = true;
	private final TextBox textBox = new TextBox();
	BufferedImage image;

	public Shape(Document doc, int shapeType) {
		this.shapeType = shapeType;
	}

	Shape(BufferedImage image) {
		this.shapeType = 75;
		this.image = image;
		// pixels at 96 dpi
		this.width = image.getWidth() * 0.75;
		this.height = image.getHeight() * 0.75;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public void setStroked(boolean stroked) {
		this.stroked = stroked;
	}

	public TextBox getTextBox() {
		return textBox;
	}

	boolean isImage() {
		return image != null;
	}
}
