/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class CellMerge {
	public static final int NONE = 0;
	public static final int FIRST = 1;
	public static final int PREVIOUS = 2;
}
