/*
 * Checks StringHelper's splitting and wildcard matching against literal results. Case by case, the
 * asserts show that '*' may cover any run of characters, including none, that '?' covers exactly
 * one character, and that case matters.
 */
package de.dorlevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void splitKeepsEmptyPartsAndMapsNullAndEmpty() {
		// The trailing comma gives a final empty part, and the blank before b is kept, so parts
		// are not trimmed.
		assertArrayEquals(new String[] { "a", " b", "" }, StringHelper.splitString("a, b,"));
		assertArrayEquals(new String[] { "x", "y" }, StringHelper.splitString("x//y", "//"));
		assertArrayEquals(new String[0], StringHelper.splitString(""));
		assertNull(StringHelper.splitString(null));
	}

	@Test
	public void wildcardsMatchAnyTextAndOneCharacter() {
		assertTrue(StringHelper.compareWithWildcards("SALES*", "SALES_2013"));
		assertTrue(StringHelper.compareWithWildcards("*A?C*", "xxABCyy"));
		// The value holds two 'b's, so the match only succeeds if both '*' are placed so that the
		// pattern ends on the final 'c'.
		assertTrue(StringHelper.compareWithWildcards("a*b*c", "abxbc"));
		// the pattern's '*' stays a wildcard where the value holds a '*' too
		assertTrue(StringHelper.compareWithWildcards("a*c", "a*bc"));
		// '?' needs one character and cannot match an empty position.
		assertFalse(StringHelper.compareWithWildcards("a?c", "ac"));
		assertFalse(StringHelper.compareWithWildcards("sales*", "SALES"));
		// A null value never matches, not even the pattern '*'.
		assertFalse(StringHelper.compareWithWildcards("*", null));
	}

	@Test
	public void anyPatternOfAListMatches() {
		// The array form is true as soon as any one pattern matches.
		assertTrue(StringHelper.compareWithWildcards(new String[] { "DBO", "TMP*" }, "TMP1"));
		assertFalse(StringHelper.compareWithWildcards(new String[] { "DBO", "TMP*" }, "SYS"));
	}
}
