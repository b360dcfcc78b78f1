package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns XML or HTML text into plain text: comments, processing instructions, scripts and styles are
 * dropped, CDATA is kept as text, line breaks, paragraphs, list items, rows and other block
 * elements become line breaks, table cells are separated by a space, all other tags are removed and
 * numeric and common named entities are decoded. Runs of spaces become one space, lines are
 * trimmed and empty lines dropped. For example "<p>a &amp; b<br/>c</p>" becomes "a & b", a line
 * break, and "c".
 */
public class Xml2AsciiFunction extends BasicTextFunction {

	private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

	private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);

	private static final Pattern SCRIPT = Pattern.compile("<(script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.DOTALL
			| Pattern.CASE_INSENSITIVE);

	private static final Pattern BLOCK = Pattern.compile(
			"<(br|/?p|/?div|/?li|/?tr|/?h[1-6]|/?ul|/?ol|/?table|/?para|/?pre|/?blockquote)\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern CELL = Pattern.compile("</?(td|th)\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	private static class Xml2AsciiIterator extends BasicIteratorWrapper<String> {

		public Xml2AsciiIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public String next() {
			Object v = getNext();
			// Like the other text functions, null and values that are not strings give null.
			if (v instanceof String) {
				return toAscii((String) v);
			}
			return null;
		}
	}

	public Xml2AsciiFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new Xml2AsciiIterator(getParameter(0).calc(process, matrix, filter));
	}

	static String toAscii(String xml) {
		String s = COMMENT.matcher(xml).replaceAll("");
		// CDATA content is literal text: its markup characters are escaped so the tag removal
		// below keeps them, and the entity decoding restores them.
		Matcher m = CDATA.matcher(s);
		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			String text = m.group(1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			m.appendReplacement(buffer, Matcher.quoteReplacement(text));
		}
		m.appendTail(buffer);
		s = buffer.toString();
		s = SCRIPT.matcher(s).replaceAll("");
		s = BLOCK.matcher(s).replaceAll("\n");
		s = CELL.matcher(s).replaceAll(" ");
		s = TAG.matcher(s).replaceAll("");
		s = decodeEntities(s);

		StringBuilder result = new StringBuilder();
		for (String line : s.split("\r\n|\r|\n")) {
			line = line.replaceAll("[ \\t\\u000B\\f\\u00A0]+", " ").trim();
			if (line.length() > 0) {
				if (result.length() > 0) {
					result.append('\n');
				}
				result.append(line);
			}
		}
		return result.toString();
	}

	/**
	 * Decodes numeric entities and the XML and common HTML named ones. Unknown names stay as they
	 * are.
	 */
	private static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String text = null;
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) {
					text = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (entity.startsWith("#")) {
					text = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				}
			} catch (IllegalArgumentException e) {
				// Out-of-range code points stay as written.
				text = null;
			}
			if (!entity.startsWith("#")) {
				text = named(entity);
			}
			m.appendReplacement(buffer, Matcher.quoteReplacement(text != null ? text : m.group()));
		}
		m.appendTail(buffer);
		return buffer.toString();
	}

	private static String named(String name) {
		switch (name) {
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "amp":
			return "&";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		case "nbsp":
			return " ";
		case "auml":
			return "\u00e4";
		case "ouml":
			return "\u00f6";
		case "uuml":
			return "\u00fc";
		case "Auml":
			return "\u00c4";
		case "Ouml":
			return "\u00d6";
		case "Uuml":
			return "\u00dc";
		case "szlig":
			return "\u00df";
		case "euro":
			return "\u20ac";
		case "copy":
			return "\u00a9";
		case "reg":
			return "\u00ae";
		case "shy":
			return "";
		case "ndash":
			return "\u2013";
		case "mdash":
			return "\u2014";
		default:
			return null;
		}
	}
}
