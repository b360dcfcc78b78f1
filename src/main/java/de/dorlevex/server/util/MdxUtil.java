package de.dorlevex.server.util;

/**
 * MDX name helpers.
 */
public class MdxUtil {

	/**
	 * Quotes a name as an MDX identifier: "a]b c" gives "[a]]b c]".
	 */
	public static String quoteMdxIdentifier(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}
}
