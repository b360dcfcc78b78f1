/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class LineStyle {
	public static final int NONE = 0;
	public static final int SINGLE = 1;
}
