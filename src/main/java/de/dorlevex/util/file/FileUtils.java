package de.dorlevex.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for repository paths ("folder/sub/name.ext", '/' separated, no leading '/') and files.
 */
public class FileUtils {

	/**
	 * False for hidden entries, i.e. when the last name of the path starts with '.'.
	 */
	public static boolean isVisible(String path) {
		if (path == null) {
			return false;
		}
		String name = getFileName(path.replace('\\', '/'));
		return !name.startsWith(".");
	}

	/**
	 * The repository form of a path: '/' separators, no leading or trailing '/', no empty or "."
	 * names, and ".." taking away the name before it. "/a//b/./c/../d.query" gives "a/b/d.query".
	 */
	public static String cleanPath(String path) {
		if (path == null) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * The folder part of a path: "a/b/c.query" gives "a/b", "c.query" gives "".
	 */
	public static String getFolder(String path) {
		int index = path.lastIndexOf("/");
		if (index == -1) {
			return "";
		}
		return path.substring(0, index);
	}

	/**
	 * The name part of a path: "a/b/c.query" gives "c.query".
	 */
	public static String getFileName(String path) {
		int index = path.lastIndexOf("/");
		if (index == -1) {
			return path;
		}
		return path.substring(index + 1);
	}

	/**
	 * The folder above a folder: "a/b" gives "a", "a" gives ""; the root ("" or "/") has none and
	 * gives null.
	 */
	public static String getParentFolder(String folder) {
		if (folder == null || folder.length() == 0 || folder.equals("/")) {
			return null;
		}
		if (folder.endsWith("/")) {
			folder = folder.substring(0, folder.length() - 1);
		}
		return getFolder(folder);
	}

	/**
	 * Copies the file, replacing the target and keeping the modification time.
	 */
	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Moves the file; where that is not possible (e.g. across file systems) it is copied and the
	 * source stays.
	 *
	 * @return true if moved, false if copied
	 */
	public static boolean moveOrCopyFile(File source, File target) throws IOException {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			copyFile(source, target);
			return false;
		}
	}
}
