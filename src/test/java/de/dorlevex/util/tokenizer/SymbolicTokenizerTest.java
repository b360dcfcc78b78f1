/*
 * Walks SymbolicTokenizer through one input, token by token. Symbols are registered with addSymbol
 * before the first next(). Each next() advances by one token, whose kind is read with getName,
 * getSymbol, getString, isInt or isReal. prev() steps back by one token.
 */
package de.dorlevex.util.tokenizer;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class SymbolicTokenizerTest {

	@Test
	public void tokens() throws Exception {
		SymbolicTokenizer st = new SymbolicTokenizer(new StringReader(
				"a<=b AND ANDY <- 'it''s' \"x\" // comment\n x -5 - 7 2.5 dim:key"));
		// Both "<" and "<=" are registered, so "a<=b" shows the longest match, and "<-" shows the
		// shorter one when '-' follows.
		st.addSymbol("<");
		st.addSymbol("<=");
		st.addSymbol("-");
		st.addSymbol("AND");

		st.next();
		Assert.assertEquals("a", st.getName());
		st.next();
		// the longest registered symbol wins
		Assert.assertEquals("<=", st.getSymbol());
		st.next();
		Assert.assertEquals("b", st.getName());
		st.next();
		Assert.assertEquals("AND", st.getSymbol());
		st.next();
		// a word symbol only matches a whole word
		Assert.assertEquals("ANDY", st.getName());
		st.next();
		Assert.assertEquals("<", st.getSymbol());
		st.next();
		// '-' before a blank is a symbol
		Assert.assertEquals("-", st.getSymbol());
		st.next();
		// Two single quotes inside a single-quoted string stand for one quote.
		Assert.assertEquals("it's", st.getString());
		st.next();
		// Double quotes also delimit a string, read through getString rather than getName.
		Assert.assertEquals("x", st.getString());
		st.next();
		// The // comment up to the line break produced no token.
		Assert.assertEquals("x", st.getName());
		st.next();
		// '-' directly before a digit gives a negative number
		Assert.assertTrue(st.isInt() && st.isNegative());
		Assert.assertEquals(-5, st.getInt());
		st.next();
		// This '-' is followed by a blank, so it stays a symbol and the 7 after it is positive.
		Assert.assertEquals("-", st.getSymbol());
		st.next();
		Assert.assertTrue(st.isInt() && !st.isNegative());
		Assert.assertEquals(7, st.getInt());
		st.next();
		Assert.assertTrue(st.isReal());
		Assert.assertEquals(2.5, st.getReal(), 0.0);
		st.next();
		Assert.assertEquals("dim", st.getName());
		st.next();
		// unregistered punctuation is a one-character symbol
		Assert.assertEquals(":", st.getSymbol());
		// prev() goes back to the token before ':', and the next two calls reach "key".
		st.prev();
		Assert.assertEquals("dim", st.getName());
		st.next();
		st.next();
		Assert.assertEquals("key", st.getName());
		st.next();
		// After the last token, isEnd reports the end of input.
		Assert.assertTrue(st.isEnd());
	}
}
