package de.dorlevex.util.tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits a text into tokens: registered symbols (longest match first, case-sensitive; word symbols
 * like AND only as whole words), names, strings in '...' or "..." (a doubled quote stands for one
 * quote), integer and real numbers. A '-' directly before a digit gives a negative number.
 * Unregistered punctuation comes back as a one-character symbol, and text from // to the end of the
 * line is skipped. The tokens read are kept, so prev() can step back.
 */
public class SymbolicTokenizer {
	private static final int TYPE_END = 0;
	private static final int TYPE_SYMBOL = 1;
	private static final int TYPE_NAME = 2;
	private static final int TYPE_STRING = 3;
	private static final int TYPE_INT = 4;
	private static final int TYPE_REAL = 5;

	private static class Token {
		int type;
		String text;
		String value;
		int intValue;
		double realValue;
		boolean negative;
	}

	private Reader reader;
	private String source;
	private int pos = 0;
	private Set<String> symbols = new HashSet<String>();
	private int maxSymbolLength = 0;
	private List<Token> tokens = new ArrayList<Token>();
	private int current = -1;

	public SymbolicTokenizer(Reader reader) {
		this.reader = reader;
	}

	public void addSymbol(String symbol) {
		if (symbol == null || symbol.length() == 0)
			return;
		symbols.add(symbol);
		maxSymbolLength = Math.max(maxSymbolLength, symbol.length());
	}

	/**
	 * Moves to the next token; at the end of the text the end token stays current.
	 */
	public void next() throws IOException {
		if (source == null)
			readSource();
		if (current + 1 < tokens.size()) {
			current++;
			return;
		}
		if (current >= 0 && tokens.get(current).type == TYPE_END)
			return;
		tokens.add(readToken());
		current = tokens.size() - 1;
	}

	/**
	 * Steps back one token.
	 */
	public void prev() {
		if (current > 0)
			current--;
	}

	private Token token() {
		if (current < 0)
			return null;
		return tokens.get(current);
	}

	private boolean is(int type) {
		Token t = token();
		return t != null && t.type == type;
	}

	public boolean isEnd() {
		return is(TYPE_END);
	}

	public boolean isSymbol() {
		return is(TYPE_SYMBOL);
	}

	public boolean isName() {
		return is(TYPE_NAME);
	}

	public boolean isString() {
		return is(TYPE_STRING);
	}

	public boolean isInt() {
		return is(TYPE_INT);
	}

	public boolean isReal() {
		return is(TYPE_REAL);
	}

	/**
	 * True if the current token is a number written with a leading '-'.
	 */
	public boolean isNegative() {
		Token t = token();
		return t != null && t.negative;
	}

	public String getSymbol() {
		return isSymbol() || isName() ? token().value : null;
	}

	public String getName() {
		return isName() ? token().value : null;
	}

	public String getString() {
		return isString() ? token().value : null;
	}

	public int getInt() {
		return isInt() ? token().intValue : 0;
	}

	public double getReal() {
		return isReal() ? token().realValue : 0.0;
	}

	/**
	 * The text of the current token as written in the source ("" at the end).
	 */
	public String getLastText() {
		Token t = token();
		return t == null ? "" : t.text;
	}

	private void readSource() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) != -1)
			sb.append(buffer, 0, n);
		source = sb.toString();
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private Token readToken() throws IOException {
		skipSpaceAndComments();
		Token t = new Token();
		int start = pos;
		if (pos >= source.length()) {
			t.type = TYPE_END;
			t.text = "";
			return t;
		}
		char c = source.charAt(pos);
		if (c == '\'' || c == '"') {
			readString(t, c);
		} else if (Character.isDigit(c)) {
			readNumber(t, false);
		} else if (c == '-' && pos + 1 < source.length() && Character.isDigit(source.charAt(pos + 1))) {
			pos++;
			readNumber(t, true);
		} else {
			String symbol = matchSymbol();
			if (Character.isLetter(c) || c == '_') {
				int end = pos;
				while (end < source.length() && isWordChar(source.charAt(end)))
					end++;
				String word = source.substring(pos, end);
				if (symbol != null && symbol.length() >= word.length()) {
					t.type = TYPE_SYMBOL;
					t.value = symbol;
					pos += symbol.length();
				} else {
					t.type = TYPE_NAME;
					t.value = word;
					pos = end;
				}
			} else {
				t.type = TYPE_SYMBOL;
				t.value = symbol != null ? symbol : String.valueOf(c);
				pos += t.value.length();
			}
		}
		t.text = source.substring(start, pos);
		return t;
	}

	private void skipSpaceAndComments() {
		while (pos < source.length()) {
			char c = source.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '/' && pos + 1 < source.length() && source.charAt(pos + 1) == '/') {
				while (pos < source.length() && source.charAt(pos) != '\n' && source.charAt(pos) != '\r')
					pos++;
			} else {
				break;
			}
		}
	}

	/**
	 * The longest registered symbol at the current position; a symbol ending in a word character
	 * matches only if no word character follows.
	 */
	private String matchSymbol() {
		int max = Math.min(maxSymbolLength, source.length() - pos);
		for (int len = max; len > 0; len--) {
			String candidate = source.substring(pos, pos + len);
			if (!symbols.contains(candidate))
				continue;
			int end = pos + len;
			if (isWordChar(candidate.charAt(len - 1)) && end < source.length() && isWordChar(source.charAt(end)))
				continue;
			return candidate;
		}
		return null;
	}

	private void readString(Token t, char quote) throws IOException {
		StringBuilder value = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= source.length())
				throw new IOException("Unterminated string starting with " + quote);
			char c = source.charAt(pos++);
			if (c == quote) {
				if (pos < source.length() && source.charAt(pos) == quote) {
					value.append(quote);
					pos++;
					continue;
				}
				break;
			}
			value.append(c);
		}
		t.type = TYPE_STRING;
		t.value = value.toString();
	}

	private void readNumber(Token t, boolean negative) throws IOException {
		int start = pos;
		boolean real = false;
		while (pos < source.length() && Character.isDigit(source.charAt(pos)))
			pos++;
		if (pos + 1 < source.length() && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
			real = true;
			pos++;
			while (pos < source.length() && Character.isDigit(source.charAt(pos)))
				pos++;
		}
		if (pos < source.length() && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E')) {
			int exp = pos + 1;
			if (exp < source.length() && (source.charAt(exp) == '+' || source.charAt(exp) == '-'))
				exp++;
			if (exp < source.length() && Character.isDigit(source.charAt(exp))) {
				real = true;
				pos = exp;
				while (pos < source.length() && Character.isDigit(source.charAt(pos)))
					pos++;
			}
		}
		String digits = (negative ? "-" : "") + source.substring(start, pos);
		t.negative = negative;
		if (!real) {
			try {
				t.intValue = Integer.parseInt(digits);
				t.type = TYPE_INT;
				return;
			} catch (NumberFormatException e) {
				// too large for an int: read as real
			}
		}
		try {
			t.realValue = Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number " + digits);
		}
		t.type = TYPE_REAL;
	}
}
