/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Paragraph formatting; spacing left unset comes from the style.
 */
public class ParagraphFormat {
	private final Style normal;
	Style style;
	int alignment;
	Double spaceBefore;
	Double spaceAfter;
	double leftIndent;
	double rightIndent;
	double firstLineIndent;
	int outlineLevel;
	boolean keepTogether;
	boolean keepWithNext;

	ParagraphFormat(Style normal) {
		this.normal = normal;
		clearFormatting();
	}

	public void clearFormatting() {
		style = normal;
		alignment = ParagraphAlignment.LEFT;
		spaceBefore = null;
		spaceAfter = null;
		leftIndent = 0;
		rightIndent = 0;
		firstLineIndent = 0;
		outlineLevel = 9;
		keepTogether = false;
		keepWithNext = false;
	}

	/**
	 * A null style (a heading level the document lacks) keeps the current one.
	 */
	public void setStyle(Style style) {
		if (style != null) {
			this.style = style;
		}
	}

	public void setOutlineLevel(int outlineLevel) {
		this.outlineLevel = outlineLevel;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setSpaceAfter(double spaceAfter) {
		this.spaceAfter = spaceAfter;
	}

	public void setSpaceBefore(double spaceBefore) {
		this.spaceBefore = spaceBefore;
	}

	public void setLeftIndent(double leftIndent) {
		this.leftIndent = leftIndent;
	}

	public void setRightIndent(double rightIndent) {
		this.rightIndent = rightIndent;
	}

	public void setFirstLineIndent(double firstLineIndent) {
		this.firstLineIndent = firstLineIndent;
	}

	public void setKeepTogether(boolean keepTogether) {
		this.keepTogether = keepTogether;
	}

	public void setKeepWithNext(boolean keepWithNext) {
		this.keepWithNext = keepWithNext;
	}

	ParagraphFormat copy() {
		ParagraphFormat f = new ParagraphFormat(normal);
		f.style = style;
		f.alignment = alignment;
		f.spaceBefore = spaceBefore;
		f.spaceAfter = spaceAfter;
		f.leftIndent = leftIndent;
		f.rightIndent = rightIndent;
		f.firstLineIndent = firstLineIndent;
		f.outlineLevel = outlineLevel;
		f.keepTogether = keepTogether;
		f.keepWithNext = keepWithNext;
		return f;
	}

	double spaceBefore() {
		return spaceBefore != null ? spaceBefore : style.spaceBefore;
	}

	double spaceAfter() {
		return spaceAfter != null ? spaceAfter : style.spaceAfter;
	}

	/**
	 * The explicit level, or the heading style's one.
	 */
	int outlineLevel() {
		return outlineLevel < 9 ? outlineLevel : style.outlineLevel;
	}
}
