/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Paragraph style: font and spacing that direct formatting may override.
 */
public class Style {
	final String name;
	final String fontName;
	final double fontSize;
	final boolean bold;
	final double spaceBefore;
	final double spaceAfter;
	/** 0..8 for headings, 9 for body text. */
	final int outlineLevel;

	Style(String name, String fontName, double fontSize, boolean bold, double spaceBefore, double spaceAfter, int outlineLevel) {
		this.name = name;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.bold = bold;
		this.spaceBefore = spaceBefore;
		this.spaceAfter = spaceAfter;
		this.outlineLevel = outlineLevel;
	}
}
