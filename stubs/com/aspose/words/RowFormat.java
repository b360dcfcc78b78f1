/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Row height in points with its rule: 0 at least, 1 exactly, 2 auto (height ignored).
 */
public class RowFormat {
	static final int AT_LEAST = 0;
	static final int EXACTLY = 1;
	static final int AUTO = 2;

	double height;
	int heightRule = AUTO;
	boolean headingFormat;

	public void clearFormatting() {
		height = 0;
		heightRule = AUTO;
		headingFormat = false;
	}

	/**
	 * A height set under the auto rule turns the rule into "at least".
	 */
	public void setHeight(double height) {
		this.height = height;
		if (heightRule == AUTO) {
			heightRule = AT_LEAST;
		}
	}

	public void setHeightRule(int heightRule) {
		this.heightRule = heightRule;
	}

	public void setHeadingFormat(boolean headingFormat) {
		this.headingFormat = headingFormat;
	}

	RowFormat copy() {
		RowFormat f = new RowFormat();
		f.height = height;
		f.heightRule = heightRule;
		f.headingFormat = headingFormat;
		return f;
	}
}
