/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class CellVerticalAlignment {
	public static final int TOP = 0;
	public static final int CENTER = 1;
	public static final int BOTTOM = 2;
}
