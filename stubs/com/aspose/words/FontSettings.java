/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.io.File;

/**
 * Folder of TrueType fonts that the PDF output embeds, matched by family name.
 */
public class FontSettings {

	static File fontsFolder;
	static boolean exclusive;

	public static void setFontsFolder(String folder, boolean recursive) {
		fontsFolder = folder == null ? null : new File(folder);
		exclusive = recursive;
	}
}
