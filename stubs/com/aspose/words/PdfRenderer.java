/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Lays the document out on one endless strip (y grows downwards from the top of the text area),
 * then cuts the strip into pages between text lines and table rows and draws each page with
 * PDFBox. Fonts: TrueType files of the FontSettings folder when one matches the family, else the
 * PDF standard fonts (Helvetica, Times, Courier). Row heights grow to fit their content.
 */
class PdfRenderer {
	private static final double ASCENT = 0.9;
	private static final double DESCENT = 0.22;

	private final Document doc;
	private final PageSetup ps;
	private PDDocument pdf;
	private final Map<String, PDFont> fonts = new HashMap<String, PDFont>();
	private final Map<BufferedImage, PDImageXObject> images = new IdentityHashMap<BufferedImage, PDImageXObject>();
	private Map<String, File> fontFiles;

	PdfRenderer(Document doc) {
		this.doc = doc;
		this.ps = doc.getLastSection().getPageSetup();
	}

	void write(OutputStream out) throws IOException {
		pdf = new PDDocument();
		try {
			Sink sink = new Sink();
			double width = ps.pageWidth - ps.leftMargin - ps.rightMargin;
			// Only the last section's blocks are laid out here, all with that section's page
			// setup, whereas Aspose.Words renders every section of a document with its own page
			// setup.
			double height = layoutBlocks(doc.getLastSection().children, ps.leftMargin, 0, width, sink);
			for (double[] page : paginate(sink, height)) {
				drawPage(sink, page[0], page[1]);
			}
			PDDocumentInformation info = pdf.getDocumentInformation();
			for (DocumentProperty p : doc.getCustomDocumentProperties().properties.values()) {
				info.setCustomMetadataValue(p.name, p.value == null ? "" : p.value.toString());
			}
			pdf.save(out);
		} finally {
			pdf.close();
		}
	}

	// ---------------------------------------------------------------------------
	// LAYOUT
	// ---------------------------------------------------------------------------

	private double layoutBlocks(List<Node> blocks, double x, double y, double width, Sink s) throws IOException {
		double cy = y;
		for (Node n : blocks) {
			if (n instanceof Paragraph) {
				cy += layoutParagraph((Paragraph) n, x, cy, width, s);
			} else if (n instanceof Table) {
				cy += layoutTable((Table) n, x, cy, width, s);
			}
		}
		return cy - y;
	}

	private double layoutParagraph(Paragraph p, double x, double y, double width, Sink s) throws IOException {
		ParagraphFormat pf = p.getParagraphFormat();
		Style style = pf.style;
		double top = y + pf.spaceBefore();
		double avail = width - pf.leftIndent - pf.rightIndent;

		// Break the runs into atoms (words, spaces, pictures, breaks), then the atoms into lines.
		List<Atom> atoms = new ArrayList<Atom>();
		List<Shape> floating = new ArrayList<Shape>();
		for (Node n : p.children) {
			if (n instanceof Run) {
				addAtoms(atoms, (Run) n, style);
			} else if (n instanceof Shape) {
				Shape shape = (Shape) n;
				if (shape.isImage()) {
					Atom a = new Atom();
					a.image = shape;
					a.width = shape.width;
					atoms.add(a);
				} else {
					floating.add(shape);
				}
			}
		}
		double markSize = p.markFont.size(style);
		List<Line> lines = new ArrayList<Line>();
		Line line = new Line(pf.firstLineIndent);
		lines.add(line);
		for (Atom a : atoms) {
			if (a.lineBreak || a.pageBreak) {
				line.pageBreak = a.pageBreak;
				line = new Line(0);
				lines.add(line);
				continue;
			}
			double lineAvail = avail - line.indent;
			if (a.space) {
				if (!line.atoms.isEmpty()) {
					line.add(a);
				}
				continue;
			}
			if (line.width() + a.width > lineAvail && line.hasContent()) {
				line = new Line(0);
				lines.add(line);
				lineAvail = avail;
			}
			if (a.image == null && a.width > lineAvail && a.text.length() > 1) {
				// A word longer than the line is broken between characters.
				String rest = a.text;
				while (rest.length() > 0) {
					int count = 1;
					while (count < rest.length() && width(a, rest.substring(0, count + 1)) <= lineAvail - line.width()) {
						count++;
					}
					line.add(a.part(rest.substring(0, count), width(a, rest.substring(0, count))));
					rest = rest.substring(count);
					if (rest.length() > 0) {
						line = new Line(0);
						lines.add(line);
						lineAvail = avail;
					}
				}
			} else {
				line.add(a);
			}
		}

		double cy = top;
		for (Line l : lines) {
			double ascent = 0;
			double descent = 0;
			for (Atom a : l.atoms) {
				if (a.image != null) {
					ascent = Math.max(ascent, a.image.height);
				} else {
					ascent = Math.max(ascent, a.size * ASCENT);
					descent = Math.max(descent, a.size * DESCENT);
				}
			}
			if (ascent == 0) {
				ascent = markSize * ASCENT;
				descent = markSize * DESCENT;
			}
			double baseline = cy + ascent;
			double lx = x + pf.leftIndent + l.indent;
			double free = avail - l.indent - l.trimmedWidth();
			if (pf.alignment == ParagraphAlignment.CENTER) {
				lx += free / 2;
			} else if (pf.alignment == ParagraphAlignment.RIGHT) {
				lx += free;
			}
			TextItem text = null;
			for (Atom a : l.atoms) {
				if (a.image != null) {
					text = null;
					s.items.add(new ImageItem(lx, baseline - a.image.height, a.image.width, a.image.height, a.image.image));
				} else if (text != null && text.font == a.font && text.size == a.size && text.color.equals(a.color)) {
					text.text += a.text;
				} else {
					text = new TextItem(lx, baseline, a.text, a.font, a.size, a.color);
					s.items.add(text);
				}
				lx += a.width;
			}
			double bottom = baseline + descent;
			s.keeps.add(new double[] { cy, bottom });
			if (l.pageBreak) {
				s.breaks.add(bottom);
			}
			cy = bottom;
		}
		for (Shape shape : floating) {
			layoutTextBox(shape, x + shape.left, top + shape.top, s);
		}
		if (pf.keepTogether) {
			s.keeps.add(new double[] { top, cy });
		}
		return cy + pf.spaceAfter() - y;
	}

	private void addAtoms(List<Atom> atoms, Run run, Style style) throws IOException {
		Font f = run.getFont();
		PDFont font = font(f.name(style), f.bold(style));
		double size = f.size(style);
		Color color = f.color();
		String text = run.text;
		int start = 0;
		for (int n = 0; n <= text.length(); n++) {
			char c = n < text.length() ? text.charAt(n) : 0;
			boolean isSpace = c == ' ' || c == '\t';
			boolean isBreak = c == DocumentBuilder.LINE_BREAK || c == DocumentBuilder.PAGE_BREAK || c == '\n' || c == '\r';
			if (n == text.length() || isSpace || isBreak) {
				if (n > start) {
					atoms.add(textAtom(text.substring(start, n), font, size, color, false));
				}
				if (isSpace) {
					atoms.add(textAtom(" ", font, size, color, true));
				} else if (isBreak) {
					Atom a = new Atom();
					a.pageBreak = c == DocumentBuilder.PAGE_BREAK;
					a.lineBreak = !a.pageBreak;
					atoms.add(a);
				}
				start = n + 1;
			}
		}
	}

	private Atom textAtom(String text, PDFont font, double size, Color color, boolean space) throws IOException {
		Atom a = new Atom();
		a.text = encodable(font, text);
		a.font = font;
		a.size = size;
		a.color = color;
		a.space = space;
		a.width = width(a, a.text);
		return a;
	}

	private double width(Atom a, String text) throws IOException {
		return a.font.getStringWidth(text) / 1000 * a.size;
	}

	/**
	 * A text box at (x, y) of the strip. Bottom-to-top flow turns the text a quarter to the left
	 * and starts it at the bottom.
	 */
	private void layoutTextBox(Shape shape, double x, double y, Sink s) throws IOException {
		StringBuilder b = new StringBuilder();
		Font f = null;
		Style normal = doc.getStyles().get(0);
		for (Node n : shape.children) {
			if (n instanceof Paragraph) {
				for (Node r : ((Paragraph) n).children) {
					if (r instanceof Run) {
						if (f == null) {
							f = ((Run) r).getFont();
						}
						b.append(((Run) r).text);
					}
				}
			}
		}
		if (f == null) {
			f = new Font();
		}
		TextBox box = shape.getTextBox();
		PDFont font = font(f.name(normal), f.bold(normal));
		double size = f.size(normal);
		String text = encodable(font, b.toString().replace(DocumentBuilder.LINE_BREAK, ' '));
		double length = font.getStringWidth(text) / 1000 * size;
		boolean rotated = box.layoutFlow == LayoutFlow.BOTTOM_TO_TOP;
		double w = shape.width;
		double h = shape.height;
		if (box.fitShapeToText) {
			if (rotated) {
				h = Math.max(h, length + box.marginTop + box.marginBottom);
			} else {
				w = Math.max(w, length + box.marginLeft + box.marginRight);
			}
		}
		if (shape.stroked) {
			s.items.add(new LineItem(x, y, x + w, y, 0.75, Color.BLACK));
			s.items.add(new LineItem(x, y + h, x + w, y + h, 0.75, Color.BLACK));
			s.items.add(new LineItem(x, y, x, y + h, 0.75, Color.BLACK));
			s.items.add(new LineItem(x + w, y, x + w, y + h, 0.75, Color.BLACK));
		}
		if (rotated) {
			double inner = w - box.marginLeft - box.marginRight;
			double xb = x + box.marginLeft + (inner + size * ASCENT - size * DESCENT) / 2;
			TextItem item = new TextItem(xb, y + h - box.marginBottom, text, font, size, f.color());
			item.rotated = true;
			item.top = y;
			item.bottom = y + h;
			s.items.add(item);
		} else {
			s.items.add(new TextItem(x + box.marginLeft, y + box.marginTop + size * ASCENT, text, font, size, f.color()));
		}
		s.keeps.add(new double[] { y, y + h });
	}

	/**
	 * Cells merged to the left widen the first cell of the merge; cells merged upwards join the
	 * cell above them at the same left edge. Each merge shows the content of its first cell.
	 */
	private double layoutTable(Table table, double x, double y, double avail, Sink s) throws IOException {
		List<double[]> widths = table.cellWidths(avail);
		int rowCount = table.children.size();
		List<List<Box>> grid = new ArrayList<List<Box>>();
		List<Box> owners = new ArrayList<Box>();
		boolean keepAll = rowCount > 0;
		for (int r = 0; r < rowCount; r++) {
			Row row = (Row) table.children.get(r);
			List<Box> boxes = new ArrayList<Box>();
			double cx = x;
			for (int i = 0; i < row.children.size(); i++) {
				Cell cell = (Cell) row.children.get(i);
				CellFormat cf = cell.getCellFormat();
				double w = widths.get(r)[i];
				keepAll &= keepsWithNext(cell);
				if (cf.horizontalMerge == CellMerge.PREVIOUS && !boxes.isEmpty()) {
					Box last = boxes.get(boxes.size() - 1);
					last.width += w;
					cx += w;
					continue;
				}
				Box box = new Box(cell, cx, w, r);
				if (cf.verticalMerge == CellMerge.PREVIOUS && r > 0) {
					for (Box above : grid.get(r - 1)) {
						if (Math.abs(above.x - cx) < 0.5) {
							box.owner = above.owner;
							box.owner.lastRow = r;
							break;
						}
					}
				}
				if (box.owner == box) {
					owners.add(box);
				}
				boxes.add(box);
				cx += w;
			}
			grid.add(boxes);
		}

		for (Box box : owners) {
			CellFormat cf = box.cell.getCellFormat();
			box.content = new Sink();
			double inner = Math.max(1, box.width - cf.leftPadding - cf.rightPadding);
			double h = layoutBlocks(box.cell.children, box.x + cf.leftPadding, 0, inner, box.content);
			box.need = cf.topPadding + h + cf.bottomPadding;
		}

		double[] heights = new double[rowCount];
		for (int r = 0; r < rowCount; r++) {
			RowFormat rf = ((Row) table.children.get(r)).format;
			if (rf.heightRule != RowFormat.AUTO) {
				heights[r] = Math.max(0, rf.height);
			}
		}
		for (Box box : owners) {
			if (box.lastRow == box.row) {
				heights[box.row] = Math.max(heights[box.row], box.need);
			}
		}
		for (Box box : owners) {
			if (box.lastRow > box.row) {
				double sum = 0;
				for (int r = box.row; r <= box.lastRow; r++) {
					sum += heights[r];
				}
				if (box.need > sum) {
					heights[box.lastRow] += box.need - sum;
				}
			}
		}
		double[] tops = new double[rowCount + 1];
		tops[0] = y;
		for (int r = 0; r < rowCount; r++) {
			tops[r + 1] = tops[r] + heights[r];
			// Each row's span is added as a keep range, so a row no taller than a page is never
			// split across pages here, unlike Aspose.Words, where rows may break across pages by
			// default.
			s.keeps.add(new double[] { tops[r], tops[r + 1] });
		}

		List<Item> backgrounds = new ArrayList<Item>();
		List<Item> borders = new ArrayList<Item>();
		for (Box box : owners) {
			CellFormat cf = box.cell.getCellFormat();
			double by = tops[box.row];
			double bh = tops[box.lastRow + 1] - by;
			if (box.lastRow > box.row) {
				s.keeps.add(new double[] { by, by + bh });
			}
			if (cf.shading.background != null) {
				backgrounds.add(new RectItem(box.x, by, box.width, bh, cf.shading.background));
			}
			double offset = cf.topPadding;
			if (cf.verticalAlignment == CellVerticalAlignment.CENTER) {
				offset += (bh - box.need) / 2;
			} else if (cf.verticalAlignment == CellVerticalAlignment.BOTTOM) {
				offset += bh - box.need;
			}
			for (Item item : box.content.items) {
				item.shift(by + offset);
			}
			for (double[] keep : box.content.keeps) {
				s.keeps.add(new double[] { keep[0] + by + offset, keep[1] + by + offset });
			}
			BorderCollection b = cf.borders;
			addBorder(borders, b.getTop(), box.x, by, box.x + box.width, by);
			addBorder(borders, b.getBottom(), box.x, by + bh, box.x + box.width, by + bh);
			addBorder(borders, b.getLeft(), box.x, by, box.x, by + bh);
			addBorder(borders, b.getRight(), box.x + box.width, by, box.x + box.width, by + bh);
		}
		s.items.addAll(backgrounds);
		for (Box box : owners) {
			s.items.addAll(box.content.items);
		}
		s.items.addAll(borders);
		if (keepAll) {
			s.keeps.add(new double[] { y, tops[rowCount] });
		}
		return tops[rowCount] - y;
	}

	private boolean keepsWithNext(Cell cell) {
		for (Node n : cell.children) {
			if (n instanceof Paragraph && !((Paragraph) n).getParagraphFormat().keepWithNext) {
				return false;
			}
		}
		return true;
	}

	private void addBorder(List<Item> items, Border border, double x1, double y1, double x2, double y2) {
		if (border.isVisible()) {
			items.add(new LineItem(x1, y1, x2, y2, border.lineWidth, border.color == null ? Color.BLACK : border.color));
		}
	}

	// ---------------------------------------------------------------------------
	// PAGES
	// ---------------------------------------------------------------------------

	/**
	 * Each page takes as much of the strip as fits, cut at a page break or else at the lowest
	 * place that splits no line, row or kept block no taller than a page.
	 */
	private List<double[]> paginate(Sink s, double total) {
		double pageHeight = ps.pageHeight - ps.topMargin - ps.bottomMargin;
		List<double[]> pages = new ArrayList<double[]>();
		double start = 0;
		while (start < total - 0.01 || pages.isEmpty()) {
			double limit = start + pageHeight;
			double cut = limit;
			double forced = Double.MAX_VALUE;
			for (double b : s.breaks) {
				if (b > start + 0.01 && b < forced) {
					forced = b;
				}
			}
			if (forced <= limit) {
				cut = forced;
			} else {
				boolean moved = true;
				while (moved) {
					moved = false;
					for (double[] keep : s.keeps) {
						if (keep[1] - keep[0] <= pageHeight && keep[0] > start + 0.01 && keep[0] < cut - 0.01 && keep[1] > cut + 0.01) {
							cut = keep[0];
							moved = true;
						}
					}
				}
				if (cut <= start + 0.01) {
					cut = limit;
				}
			}
			pages.add(new double[] { start, cut });
			start = cut;
		}
		return pages;
	}

	private void drawPage(Sink s, double from, double to) throws IOException {
		PDPage page = new PDPage(new PDRectangle((float) ps.pageWidth, (float) ps.pageHeight));
		pdf.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(pdf, page);
		try {
			double base = ps.pageHeight - ps.topMargin + from;
			cs.saveGraphicsState();
			cs.addRect(0, (float) (base - to - 0.75), (float) ps.pageWidth, (float) (to - from + 1.5));
			cs.clip();
			for (Item item : s.items) {
				if (item.on(from, to)) {
					item.draw(cs, base);
				}
			}
			cs.restoreGraphicsState();
		} finally {
			cs.close();
		}
	}

	// ---------------------------------------------------------------------------
	// FONTS AND IMAGES
	// ---------------------------------------------------------------------------

	private PDFont font(String name, boolean bold) throws IOException {
		String key = name.toLowerCase() + (bold ? "|bold" : "");
		PDFont font = fonts.get(key);
		if (font == null) {
			File file = fontFile(name, bold);
			if (file != null) {
				try {
					font = PDType0Font.load(pdf, file);
				} catch (IOException e) {
					System.out.println("Font " + file + " not loadable: " + e.getMessage());
				}
			}
			// With no matching file in the fonts folder, this stub falls back to the PDF standard
			// Courier, Times or Helvetica, chosen by a substring of the family name.
			if (font == null) {
				String n = name.toLowerCase();
				if (n.contains("courier") || n.contains("mono") || n.contains("consol")) {
					font = bold ? PDType1Font.COURIER_BOLD : PDType1Font.COURIER;
				} else if (n.contains("times") || n.contains("georgia") || n.contains("garamond") || n.equals("serif")) {
					font = bold ? PDType1Font.TIMES_BOLD : PDType1Font.TIMES_ROMAN;
				} else {
					font = bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
				}
			}
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * TrueType file of the fonts folder with this family name and weight (upright only).
	 */
	private File fontFile(String name, boolean bold) {
		if (fontFiles == null) {
			fontFiles = new HashMap<String, File>();
			if (FontSettings.fontsFolder != null) {
				indexFonts(FontSettings.fontsFolder);
			}
		}
		return fontFiles.get(name.toLowerCase() + (bold ? "|bold" : ""));
	}

	private void indexFonts(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				indexFonts(file);
			} else if (file.getName().toLowerCase().endsWith(".ttf")) {
				try {
					TrueTypeFont ttf = new TTFParser().parse(file);
					try {
						NamingTable naming = ttf.getNaming();
						String family = naming == null ? null : naming.getFontFamily();
						String sub = naming == null || naming.getFontSubFamily() == null ? "" : naming.getFontSubFamily().toLowerCase();
						if (family != null && !sub.contains("italic") && !sub.contains("oblique")) {
							String key = family.toLowerCase() + (sub.contains("bold") ? "|bold" : "");
							if (!fontFiles.containsKey(key)) {
								fontFiles.put(key, file);
							}
						}
					} finally {
						ttf.close();
					}
				} catch (IOException e) {
					System.out.println("Font " + file + " not readable: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Characters the font cannot show become '?'; control characters become spaces.
	 */
	private static String encodable(PDFont font, String text) {
		StringBuilder b = new StringBuilder(text.length());
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			b.append(c < 32 ? ' ' : c);
		}
		// Characters the chosen font cannot encode are printed as '?' in this stub, where
		// Aspose.Words would substitute another font for them.
		text = b.toString();
		try {
			font.encode(text);
			return text;
		} catch (IllegalArgumentException | IOException e) {
			b.setLength(0);
			for (int n = 0; n < text.length(); n++) {
				String c = text.substring(n, n + 1);
				try {
					font.encode(c);
					b.append(c);
				} catch (IllegalArgumentException | IOException e2) {
					b.append('?');
				}
			}
			return b.toString();
		}
	}

	private PDImageXObject image(BufferedImage image) throws IOException {
		PDImageXObject x = images.get(image);
		if (x == null) {
			x = LosslessFactory.createFromImage(pdf, image);
			images.put(image, x);
		}
		return x;
	}

	// ---------------------------------------------------------------------------
	// LAYOUT DATA
	// ---------------------------------------------------------------------------

	private static class Sink {
		final List<Item> items = new ArrayList<Item>();
		/** [top, bottom] ranges of the strip that a page cut must not split. */
		final List<double[]> keeps = new ArrayList<double[]>();
		final List<Double> breaks = new ArrayList<Double>();
	}

	private static class Atom {
		String text = "";
		PDFont font;
		double size;
		Color color;
		double width;
		boolean space;
		boolean lineBreak;
		boolean pageBreak;
		Shape image;

		Atom part(String text, double width) {
			Atom a = new Atom();
			a.text = text;
			a.font = font;
			a.size = size;
			a.color = color;
			a.width = width;
			return a;
		}
	}

	private static class Line {
		final List<Atom> atoms = new ArrayList<Atom>();
		final double indent;
		boolean pageBreak;

		Line(double indent) {
			this.indent = indent;
		}

		void add(Atom a) {
			atoms.add(a);
		}

		double width() {
			double w = 0;
			for (Atom a : atoms) {
				w += a.width;
			}
			return w;
		}

		/** Width without trailing spaces. */
		double trimmedWidth() {
			int end = atoms.size();
			while (end > 0 && atoms.get(end - 1).space) {
				end--;
			}
			double w = 0;
			for (int n = 0; n < end; n++) {
				w += atoms.get(n).width;
			}
			return w;
		}

		boolean hasContent() {
			for (Atom a : atoms) {
				if (!a.space) {
					return true;
				}
			}
			return false;
		}
	}

	private static class Box {
		final Cell cell;
		final double x;
		double width;
		final int row;
		int lastRow;
		Box owner = this;
		Sink content;
		double need;

		Box(Cell cell, double x, double width, int row) {
			this.cell = cell;
			this.x = x;
			this.width = width;
			this.row = row;
			this.lastRow = row;
		}
	}

	/**
	 * Something drawn on the strip, between top and bottom.
	 */
	private abstract class Item {
		double top;
		double bottom;

		void shift(double dy) {
			top += dy;
			bottom += dy;
		}

		/** Areas are drawn on every page they reach. */
		boolean on(double from, double to) {
			return bottom > from + 0.01 && top < to - 0.01;
		}

		abstract void draw(PDPageContentStream cs, double base) throws IOException;
	}

	private class TextItem extends Item {
		final double x;
		/** The baseline, or for rotated text the point where it starts. */
		double y;
		String text;
		final PDFont font;
		final double size;
		final Color color;
		boolean rotated;

		TextItem(double x, double y, String text, PDFont font, double size, Color color) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.font = font;
			this.size = size;
			this.color = color;
			this.top = y - size * ASCENT;
			this.bottom = y + size * DESCENT;
		}

		@Override
		void shift(double dy) {
			super.shift(dy);
			y += dy;
		}

		/** Text is drawn on the page where it starts. */
		@Override
		boolean on(double from, double to) {
			return top >= from - 0.01 && top < to - 0.01;
		}

		@Override
		void draw(PDPageContentStream cs, double base) throws IOException {
			cs.beginText();
			cs.setFont(font, (float) size);
			cs.setNonStrokingColor(color);
			if (rotated) {
				cs.setTextMatrix(new Matrix(0, 1, -1, 0, (float) x, (float) (base - y)));
			} else {
				cs.setTextMatrix(Matrix.getTranslateInstance((float) x, (float) (base - y)));
			}
			cs.showText(text);
			cs.endText();
		}
	}

	private class ImageItem extends Item {
		final double x;
		final double width;
		final BufferedImage image;

		ImageItem(double x, double y, double width, double height, BufferedImage image) {
			this.x = x;
			this.width = width;
			this.image = image;
			this.top = y;
			this.bottom = y + height;
		}

		@Override
		boolean on(double from, double to) {
			return top >= from - 0.01 && top < to - 0.01;
		}

		@Override
		void draw(PDPageContentStream cs, double base) throws IOException {
			cs.drawImage(image(image), (float) x, (float) (base - bottom), (float) width, (float) (bottom - top));
		}
	}

	private class RectItem extends Item {
		final double x;
		final double width;
		final Color color;

		RectItem(double x, double y, double width, double height, Color color) {
			this.x = x;
			this.width = width;
			this.color = color;
			this.top = y;
			this.bottom = y + height;
		}

		@Override
		void draw(PDPageContentStream cs, double base) throws IOException {
			cs.setNonStrokingColor(color);
			cs.addRect((float) x, (float) (base - bottom), (float) width, (float) (bottom - top));
			cs.fill();
		}
	}

	private class LineItem extends Item {
		final double x1;
		final double x2;
		/** Offsets of the two ends from top. */
		final double dy1;
		final double dy2;
		final double lineWidth;
		final Color color;

		LineItem(double x1, double y1, double x2, double y2, double lineWidth, Color color) {
			this.x1 = x1;
			this.x2 = x2;
			this.top = Math.min(y1, y2);
			this.bottom = Math.max(y1, y2);
			this.dy1 = y1 - top;
			this.dy2 = y2 - top;
			this.lineWidth = lineWidth;
			this.color = color;
		}

		/** A line at a cut shows on both pages. */
		@Override
		boolean on(double from, double to) {
			return bottom >= from - 0.01 && top <= to + 0.01;
		}

		@Override
		void draw(PDPageContentStream cs, double base) throws IOException {
			cs.setStrokingColor(color);
			cs.setLineWidth((float) lineWidth);
			cs.moveTo((float) x1, (float) (base - top - dy1));
			cs.lineTo((float) x2, (float) (base - top - dy2));
			cs.stroke();
		}
	}
}
