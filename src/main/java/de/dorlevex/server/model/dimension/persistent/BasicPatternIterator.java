/*
 * Common base for pattern iterators. It keeps the uppercased split patterns, tests values with
 * matches, and computes getPrefix. That is the literal start shared by all patterns, which
 * subclasses use to narrow their scan.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.server.model.Key;
import de.dorlevex.util.StringHelper;

import java.util.Iterator;

public abstract class BasicPatternIterator implements Iterator<Key> {

    protected PersistentDimension dimension;
    private String[] patterns;

    public BasicPatternIterator(PersistentDimension dimension, String pattern) {
        this.dimension = dimension;
        this.patterns = StringHelper.splitString(pattern.toUpperCase());
    }

	/**
	 * Cuts each pattern at its first * or ? and folds the results into a common prefix. Example:
	 * "AB*" and "ACD?" give "AB" and "AC", so the result is "A". With no patterns it returns null.
	 */
	protected String getPrefix() {
		String prefix = null;
		for (String pattern : patterns) {
			int len = pattern.length();
			int i = pattern.indexOf('*');
			if (i != -1) {
				len = Math.min(len, i);
			}
			i = pattern.indexOf('?');
			if (i != -1) {
				len = Math.min(len, i);
			}
			String thisPrefix = pattern.substring(0, len);
			if (prefix == null) {
				prefix = thisPrefix;
			} else {
				prefix = findCommonPrefix(prefix, thisPrefix);
			}
		}
		return prefix;
	}

	private String findCommonPrefix(String p1, String p2) {
		int len = Math.min(p1.length(), p2.length());
		for (int i = 0; i < len; i++) {
			char c = p1.charAt(i);
			if (c != p2.charAt(i)) {
				return p1.substring(0, i);
			}
		}
		// One string is a prefix of the other, so the shorter length is the common part.
		return p1.substring(0, len);
	}

	protected boolean matches(String value) {
	    return StringHelper.compareWithWildcards(patterns, value.toUpperCase());
	}

}
