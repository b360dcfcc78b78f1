/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

/**
 * Writes into a document at a cursor paragraph, with current character and row formatting.
 */
public class DocumentBuilder {
	static final char LINE_BREAK = 11;
	static final char PAGE_BREAK = 12;

	private final Document doc;
	private final Font font = new Font();
	private final RowFormat rowFormat = new RowFormat();
	private final Deque<OpenTable> tables = new ArrayDeque<OpenTable>();
	private Paragraph paragraph;

	private static class OpenTable {
		Table table;
		Row row;
		/** Where the cursor goes after endTable. */
		Paragraph after;
	}

	public DocumentBuilder() {
		this(new Document());
	}

	public DocumentBuilder(Document doc) {
		this.doc = doc;
		moveToDocumentEnd();
	}

	public Document getDocument() {
		return doc;
	}

	/**
	 * Moves the cursor to the last paragraph of the document, adding one if the document ends
	 * with a table.
	 */
	public void moveToDocumentEnd() {
		leaveParagraph();
		tables.clear();
		Section section = doc.getLastSection();
		Node last = section.children.isEmpty() ? null : section.children.get(section.children.size() - 1);
		if (last instanceof Paragraph) {
			paragraph = (Paragraph) last;
		} else {
			paragraph = new Paragraph(doc);
			section.appendChild(paragraph);
		}
	}

	public void insertBreak(int breakType) {
		if (breakType == BreakType.PAGE_BREAK) {
			write(String.valueOf(PAGE_BREAK));
		} else if (breakType == BreakType.LINE_BREAK) {
			write(String.valueOf(LINE_BREAK));
		} else {
			throw new IllegalArgumentException("Aspose.Words stand-in: break type " + breakType + " is not supported");
		}
	}

	/**
	 * Ends the current paragraph; the cursor moves into a new one with the same formatting.
	 */
	public Paragraph insertParagraph() {
		leaveParagraph();
		Paragraph p = new Paragraph(doc, paragraph.getParagraphFormat().copy());
		CompositeNode parent = paragraph.parent;
		parent.insertAt(parent.children.indexOf(paragraph) + 1, p);
		paragraph = p;
		return p;
	}

	/**
	 * Inserts the text of an HTML fragment: tags are dropped, line and block ends become line
	 * breaks and character entities are decoded.
	 */
	public void insertHtml(String html) {
		String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>|</h[1-6]>", "\n");
		text = text.replaceAll("<[^>]*>", "");
		text = decodeEntities(text);
		String[] lines = text.split("\n", -1);
		int count = lines.length;
		while (count > 1 && lines[count - 1].trim().length() == 0) {
			count--;
		}
		for (int n = 0; n < count; n++) {
			if (n > 0) {
				insertBreak(BreakType.LINE_BREAK);
			}
			write(lines[n]);
		}
	}

	public void write(String text) {
		paragraph.appendChild(new Run(text, font.copy()));
	}

	/**
	 * Fetches the picture and places it inline at 96 dpi.
	 */
	public Shape insertImage(String url) throws Exception {
		BufferedImage image;
		InputStream in = new URL(url).openStream();
		try {
			image = ImageIO.read(in);
		} finally {
			in.close();
		}
		if (image == null) {
			throw new IllegalArgumentException("Aspose.Words stand-in: no readable image at " + url);
		}
		Shape shape = new Shape(image);
		paragraph.appendChild(shape);
		return shape;
	}

	/**
	 * The table goes before the cursor paragraph if it is empty, else after it, followed by a new
	 * paragraph.
	 */
	public void startTable() {
		leaveParagraph();
		OpenTable t = new OpenTable();
		t.table = new Table();
		CompositeNode parent = paragraph.parent;
		int index = parent.children.indexOf(paragraph);
		if (paragraph.isEmpty()) {
			parent.insertAt(index, t.table);
			t.after = paragraph;
		} else {
			parent.insertAt(index + 1, t.table);
			t.after = new Paragraph(doc, paragraph.getParagraphFormat().copy());
			parent.insertAt(index + 2, t.after);
		}
		tables.push(t);
	}

	/**
	 * Adds a cell to the current row (starting a row if none is open) and moves the cursor into
	 * its paragraph.
	 */
	public Cell insertCell() {
		leaveParagraph();
		OpenTable t = tables.peek();
		if (t == null) {
			throw new IllegalStateException("Aspose.Words stand-in: insertCell outside a table");
		}
		if (t.row == null) {
			t.row = new Row();
			t.table.appendChild(t.row);
		}
		Cell cell = new Cell();
		Paragraph p = new Paragraph(doc, paragraph.getParagraphFormat().copy());
		cell.appendChild(p);
		t.row.appendChild(cell);
		paragraph = p;
		return cell;
	}

	/**
	 * The row takes the current row formatting.
	 */
	public void endRow() {
		leaveParagraph();
		OpenTable t = tables.peek();
		if (t != null && t.row != null) {
			t.row.format = rowFormat.copy();
			t.row = null;
		}
	}

	/**
	 * Ends an open row, then the table; the cursor moves to the paragraph after the table.
	 */
	public void endTable() {
		endRow();
		OpenTable t = tables.pop();
		paragraph = t.after;
	}

	public Font getFont() {
		return font;
	}

	public ParagraphFormat getParagraphFormat() {
		return paragraph.getParagraphFormat();
	}

	public RowFormat getRowFormat() {
		return rowFormat;
	}

	public Paragraph getCurrentParagraph() {
		return paragraph;
	}

	public Section getCurrentSection() {
		return doc.getLastSection();
	}

	/**
	 * The paragraph mark keeps the character formatting that was current when the cursor left.
	 */
	private void leaveParagraph() {
		if (paragraph != null) {
			paragraph.markFont = font.copy();
		}
	}

	private static String decodeEntities(String text) {
		StringBuilder b = new StringBuilder();
		int n = 0;
		while (n < text.length()) {
			char c = text.charAt(n);
			int end = c == '&' ? text.indexOf(';', n) : -1;
			if (end > n && end - n <= 10) {
				String name = text.substring(n + 1, end);
				String value = null;
				if (name.startsWith("#x") || name.startsWith("#X")) {
					value = codePoint(name.substring(2), 16);
				} else if (name.startsWith("#")) {
					value = codePoint(name.substring(1), 10);
				} else if (name.equals("amp")) {
					value = "&";
				} else if (name.equals("lt")) {
					value = "<";
				} else if (name.equals("gt")) {
					value = ">";
				} else if (name.equals("quot")) {
					value = "\"";
				} else if (name.equals("apos")) {
					value = "'";
				} else if (name.equals("nbsp")) {
					value = "\u00a0";
				}
				if (value != null) {
					b.append(value);
					n = end + 1;
					continue;
				}
			}
			b.append(c);
			n++;
		}
		return b.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
