/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.Color;

/**
 * Direct character formatting; what is not set comes from the paragraph's style.
 */
public class Font {
	String name;
	Double size;
	Boolean bold;
	Color color;

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	Font copy() {
		Font f = new Font();
		f.name = name;
		f.size = size;
		f.bold = bold;
		f.color = color;
		return f;
	}

	String name(Style style) {
		return name != null ? name : style.fontName;
	}

	double size(Style style) {
		return size != null ? size : style.fontSize;
	}

	boolean bold(Style style) {
		return bold != null ? bold : style.bold;
	}

	Color color() {
		return color != null ? color : Color.BLACK;
	}
}
