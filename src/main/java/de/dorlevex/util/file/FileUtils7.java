package de.dorlevex.util.file;

import java.io.File;
import java.nio.file.Files;

/**
 * File operations of the Java 7 NIO API.
 */
public class FileUtils7 {

	/**
	 * Creates link as a symbolic link to target.
	 *
	 * @return false if the file system or platform does not allow it
	 */
	public static boolean linkFile(File target, File link) {
		try {
			Files.createSymbolicLink(link.toPath(), target.getAbsoluteFile().toPath());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
