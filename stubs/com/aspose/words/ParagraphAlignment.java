/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class ParagraphAlignment {
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
}
