/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class LayoutFlow {
	public static final int BOTTOM_TO_TOP = 2;
}
