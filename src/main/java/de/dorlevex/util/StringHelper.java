package de.dorlevex.util;

/**
 * Null-safe string helpers: splitting, literal replacing, limiting and wildcard matching.
 */
public class StringHelper {

	/**
	 * Splits a comma separated list. The parts are not trimmed; null gives null and "" gives no
	 * parts.
	 */
	public static String[] splitString(String s) {
		return splitString(s, ",");
	}

	/**
	 * Splits at every occurrence of the delimiter; "a,b," gives "a", "b" and "".
	 */
	public static String[] splitString(String s, String delimiter) {
		return de.dorlevex.console.util.StringHelper.splitString(s, delimiter);
	}

	/**
	 * Replaces every occurrence of the literal text from by to.
	 */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		return s.replace(from, to == null ? "" : to);
	}

	public static String replace(String s, char from, char to) {
		if (s == null) {
			return null;
		}
		return s.replace(from, to);
	}

	/**
	 * Cuts the text to at most max characters.
	 */
	public static String limit(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		return s.substring(0, Math.max(0, max));
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * True if the value matches the pattern, where '*' stands for any text (also none) and '?'
	 * for exactly one character. The comparison is case-sensitive; a null on either side never
	 * matches.
	 */
	public static boolean compareWithWildcards(String pattern, String value) {
		if (pattern == null || value == null) {
			return false;
		}
		int p = 0;
		int v = 0;
		int starP = -1;
		int starV = 0;
		while (v < value.length()) {
			if (p < pattern.length() && pattern.charAt(p) != '*' && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
				p++;
				v++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				// remember the star; it first matches nothing
				starP = p++;
				starV = v;
			} else if (starP != -1) {
				// let the last star swallow one more character
				p = starP + 1;
				v = ++starV;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	/**
	 * True if any of the patterns matches the value.
	 */
	public static boolean compareWithWildcards(String[] patterns, String value) {
		if (patterns == null) {
			return false;
		}
		for (String pattern : patterns) {
			if (compareWithWildcards(pattern, value)) {
				return true;
			}
		}
		return false;
	}
}
