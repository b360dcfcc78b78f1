/*
 * Maps client stack traces using symbol map files read from the classpath under
 * /portal/symbolMaps, named by strong name. The folder passed to the superclass is the system
 * temporary directory.
 */
package de.dorlevex.web.server;

import com.google.gwt.logging.server.StackTraceDeobfuscator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WarStackTraceDeobfuscator extends StackTraceDeobfuscator {
	public WarStackTraceDeobfuscator() {
		super(getTempFolder());
	}
	
	private static String getTempFolder() {
		try {
			// Creates and deletes a throwaway temp file only to learn the temp directory; on
			// IOException it returns null and passes that to the superclass.
			File file = File.createTempFile("temp", "tmp");
			String tmpFolder = file.getParent();
			file.delete();
			return tmpFolder;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected InputStream getSymbolMapInputStream(String strongName) throws IOException {
		String filename = "/portal/symbolMaps/" + strongName + ".symbolMap";
		// Returns null when no symbol map with that strong name is on the classpath.
		return getClass().getResourceAsStream(filename);
	}
}
