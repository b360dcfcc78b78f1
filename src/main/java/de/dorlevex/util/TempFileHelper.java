package de.dorlevex.util;

import java.io.File;

/**
 * The folder for temporary result and export files. It is the JVM's java.io.tmpdir, where
 * File.createTempFile writes too, so files written either way can be served back by name.
 */
public class TempFileHelper {

	public static File getTempFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
}
