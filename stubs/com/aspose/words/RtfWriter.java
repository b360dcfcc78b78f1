/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the document as RTF, the plain word-processor format that Word and LibreOffice open
 * under a .doc name. Tables (nested ones too) keep widths, merges, shading, borders, padding and
 * vertical alignment; pictures are embedded as PNG; text boxes become RTF shapes. Row heights
 * are minimums, as in the PDF output.
 */
class RtfWriter {
	private final Document doc;
	private final List<String> fonts = new ArrayList<String>();
	private final List<Color> colors = new ArrayList<Color>();
	private final StringBuilder body = new StringBuilder();

	RtfWriter(Document doc) {
		this.doc = doc;
	}

	void write(OutputStream out) throws IOException {
		// Only the last section is written, with its page setup and children; Aspose.Words saves
		// every section of a document.
		PageSetup ps = doc.getLastSection().getPageSetup();
		writeBlocks(doc.getLastSection().children, 0, ps.pageWidth - ps.leftMargin - ps.rightMargin);

		StringBuilder rtf = new StringBuilder();
		rtf.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n{\\fonttbl");
		for (int n = 0; n < fonts.size(); n++) {
			rtf.append("{\\f").append(n).append("\\fnil\\fcharset0 ").append(escape(fonts.get(n))).append(";}");
		}
		rtf.append("}\n{\\colortbl;");
		for (Color c : colors) {
			rtf.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen()).append("\\blue").append(c.getBlue()).append(';');
		}
		rtf.append("}\n");
		if (!doc.getCustomDocumentProperties().properties.isEmpty()) {
			rtf.append("{\\*\\userprops");
			for (DocumentProperty p : doc.getCustomDocumentProperties().properties.values()) {
				// Every custom property is written as a text property holding the value's
				// toString, whereas Aspose.Words keeps each property's own type (number, date,
				// boolean).
				rtf.append("{\\propname ").append(escape(p.name)).append("}\\proptype30{\\staticval ")
						.append(escape(p.value == null ? "" : p.value.toString())).append('}');
			}
			rtf.append("}\n");
		}
		rtf.append("\\paperw").append(tw(ps.pageWidth)).append("\\paperh").append(tw(ps.pageHeight));
		rtf.append("\\margl").append(tw(ps.leftMargin)).append("\\margr").append(tw(ps.rightMargin));
		rtf.append("\\margt").append(tw(ps.topMargin)).append("\\margb").append(tw(ps.bottomMargin)).append('\n');
		rtf.append(body);
		rtf.append("}");
		out.write(rtf.toString().getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/**
	 * depth 0 is the body; in a cell (depth >= 1) the last paragraph ends the cell.
	 */
	private void writeBlocks(List<Node> blocks, int depth, double width) throws IOException {
		for (int n = 0; n < blocks.size(); n++) {
			Node node = blocks.get(n);
			boolean last = n == blocks.size() - 1;
			if (node instanceof Paragraph) {
				writeParagraph((Paragraph) node, depth, depth > 0 && last ? cellEnd(depth) : "\\par");
			} else if (node instanceof Table) {
				writeTable((Table) node, depth + 1, width);
				if (depth > 0 && last) {
					body.append("\\pard\\plain\\intbl\\itap").append(depth).append(cellEnd(depth)).append('\n');
				}
			}
		}
		if (blocks.isEmpty() && depth > 0) {
			body.append("\\pard\\plain\\intbl\\itap").append(depth).append(cellEnd(depth)).append('\n');
		}
	}

	private static String cellEnd(int depth) {
		return depth == 1 ? "\\cell" : "\\nestcell";
	}

	private void writeParagraph(Paragraph p, int depth, String end) throws IOException {
		ParagraphFormat pf = p.getParagraphFormat();
		Style style = pf.style;
		body.append("\\pard\\plain");
		if (depth > 0) {
			body.append("\\intbl\\itap").append(depth);
		}
		// Justified paragraphs fall through to left alignment here; Aspose.Words keeps justified
		// and the other alignments.
		if (pf.alignment == ParagraphAlignment.CENTER) {
			body.append("\\qc");
		} else if (pf.alignment == ParagraphAlignment.RIGHT) {
			body.append("\\qr");
		} else {
			body.append("\\ql");
		}
		body.append("\\sb").append(tw(pf.spaceBefore())).append("\\sa").append(tw(pf.spaceAfter()));
		body.append("\\li").append(tw(pf.leftIndent)).append("\\ri").append(tw(pf.rightIndent)).append("\\fi").append(tw(pf.firstLineIndent));
		if (pf.keepTogether) {
			body.append("\\keep");
		}
		if (pf.keepWithNext) {
			body.append("\\keepn");
		}
		if (pf.outlineLevel() < 9) {
			body.append("\\outlinelevel").append(pf.outlineLevel());
		}
		body.append(' ');
		for (Node n : p.children) {
			if (n instanceof Run) {
				Run run = (Run) n;
				body.append('{').append(format(run.getFont(), style)).append(' ').append(escape(run.text)).append('}');
			} else if (n instanceof Shape) {
				Shape shape = (Shape) n;
				if (shape.isImage()) {
					writePicture(shape);
				} else {
					writeTextBox(shape);
				}
			}
		}
		body.append(format(p.markFont, style)).append(end).append('\n');
	}

	private void writePicture(Shape shape) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(shape.image, "png", png);
		body.append("{\\pict\\pngblip\\picw").append(shape.image.getWidth()).append("\\pich").append(shape.image.getHeight());
		body.append("\\picwgoal").append(tw(shape.width)).append("\\pichgoal").append(tw(shape.height)).append('\n');
		byte[] bytes = png.toByteArray();
		for (int n = 0; n < bytes.length; n++) {
			body.append(Character.forDigit((bytes[n] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[n] & 0xF, 16));
			if (n % 64 == 63) {
				body.append('\n');
			}
		}
		body.append('}');
	}

	/**
	 * A text box anchored at the paragraph; layout flow bottom-to-top is shape text flow 2.
	 */
	private void writeTextBox(Shape shape) {
		TextBox box = shape.getTextBox();
		body.append("{\\shp{\\*\\shpinst\\shpleft").append(tw(shape.left)).append("\\shptop").append(tw(shape.top));
		body.append("\\shpright").append(tw(shape.left + shape.width)).append("\\shpbottom").append(tw(shape.top + shape.height));
		body.append("\\shpfhdr0\\shpbxcolumn\\shpbxignore\\shpbypara\\shpbyignore\\shpwr3\\shpwrk0\\shpfblwtxt0\\shpz0");
		prop("shapeType", "202");
		prop("txflTextFlow", box.layoutFlow == LayoutFlow.BOTTOM_TO_TOP ? "2" : "0");
		prop("fLine", shape.stroked ? "1" : "0");
		prop("fFilled", "0");
		prop("dxTextLeft", Long.toString(Math.round(box.marginLeft * 12700)));
		prop("dxTextRight", Long.toString(Math.round(box.marginRight * 12700)));
		prop("dyTextTop", Long.toString(Math.round(box.marginTop * 12700)));
		prop("dyTextBottom", Long.toString(Math.round(box.marginBottom * 12700)));
		prop("fFitShapeToText", box.fitShapeToText ? "1" : "0");
		body.append("{\\shptxt ");
		// Runs inside a text box are formatted against the Normal style, and the formatting of the
		// box's paragraphs is dropped; Aspose.Words keeps both.
		Style normal = doc.getStyles().get(0);
		for (Node n : shape.children) {
			if (n instanceof Paragraph) {
				body.append("\\pard\\plain ");
				for (Node r : ((Paragraph) n).children) {
					if (r instanceof Run) {
						Run run = (Run) r;
						body.append('{').append(format(run.getFont(), normal)).append(' ').append(escape(run.text)).append('}');
					}
				}
				body.append("\\par ");
			}
		}
		body.append("}}}");
	}

	private void prop(String name, String value) {
		body.append("{\\sp{\\sn ").append(name).append("}{\\sv ").append(value).append("}}");
	}

	/**
	 * Rows at depth 1 carry their definition before and after the cells; nested rows carry it in
	 * \nesttableprops after the cells.
	 */
	private void writeTable(Table table, int depth, double avail) throws IOException {
		List<double[]> widths = table.cellWidths(avail);
		for (int r = 0; r < table.children.size(); r++) {
			Row row = (Row) table.children.get(r);
			double[] w = widths.get(r);
			String def = rowDefinition(row, w);
			if (depth == 1) {
				body.append(def).append('\n');
			}
			for (int i = 0; i < row.children.size(); i++) {
				Cell cell = (Cell) row.children.get(i);
				CellFormat cf = cell.getCellFormat();
				writeBlocks(cell.children, depth, Math.max(1, w[i] - cf.leftPadding - cf.rightPadding));
			}
			if (depth == 1) {
				body.append("\\pard\\plain\\intbl\\itap1{").append(def).append("\\row}\n");
			} else {
				body.append("\\pard\\plain\\intbl\\itap").append(depth).append("{\\*\\nesttableprops").append(def)
						.append("\\nestrow}{\\nonesttables\\par}\n");
			}
		}
	}

	private String rowDefinition(Row row, double[] widths) {
		StringBuilder b = new StringBuilder("\\trowd\\trgaph0\\trleft0");
		RowFormat rf = row.format;
		if (rf.heightRule != RowFormat.AUTO && rf.height > 0) {
			b.append("\\trrh").append(tw(rf.height));
		}
		if (rf.headingFormat) {
			b.append("\\trhdr");
		}
		double right = 0;
		for (int i = 0; i < row.children.size(); i++) {
			CellFormat cf = ((Cell) row.children.get(i)).getCellFormat();
			if (cf.verticalMerge == CellMerge.FIRST) {
				b.append("\\clvmgf");
			} else if (cf.verticalMerge == CellMerge.PREVIOUS) {
				b.append("\\clvmrg");
			}
			if (cf.horizontalMerge == CellMerge.FIRST) {
				b.append("\\clmgf");
			} else if (cf.horizontalMerge == CellMerge.PREVIOUS) {
				b.append("\\clmrg");
			}
			if (cf.verticalAlignment == CellVerticalAlignment.CENTER) {
				b.append("\\clvertalc");
			} else if (cf.verticalAlignment == CellVerticalAlignment.BOTTOM) {
				b.append("\\clvertalb");
			} else {
				b.append("\\clvertalt");
			}
			border(b, "\\clbrdrt", cf.borders.getTop());
			border(b, "\\clbrdrl", cf.borders.getLeft());
			border(b, "\\clbrdrb", cf.borders.getBottom());
			border(b, "\\clbrdrr", cf.borders.getRight());
			if (cf.shading.background != null) {
				b.append("\\clcbpat").append(color(cf.shading.background));
			}
			// Word reads \clpadl as the top and \clpadt as the left padding.
			b.append("\\clpadt").append(tw(cf.leftPadding)).append("\\clpadft3");
			b.append("\\clpadl").append(tw(cf.topPadding)).append("\\clpadfl3");
			b.append("\\clpadb").append(tw(cf.bottomPadding)).append("\\clpadfb3");
			b.append("\\clpadr").append(tw(cf.rightPadding)).append("\\clpadfr3");
			right += widths[i];
			b.append("\\cellx").append(tw(right));
		}
		return b.toString();
	}

	private void border(StringBuilder b, String side, Border border) {
		b.append(side);
		if (border.isVisible()) {
			// Every visible border becomes a single line of its width and colour, so the line
			// style is lost; Aspose.Words keeps the border's line style.
			b.append("\\brdrs\\brdrw").append(Math.max(1, tw(border.lineWidth)));
			b.append("\\brdrcf").append(color(border.color == null ? Color.BLACK : border.color));
		} else {
			b.append("\\brdrnone");
		}
	}

	/**
	 * Only font name, size, bold and colour reach the RTF; Aspose.Words writes all of a run's
	 * character formatting, such as italic and underline.
	 */
	private String format(Font f, Style style) {
		StringBuilder b = new StringBuilder();
		b.append("\\f").append(font(f.name(style)));
		b.append("\\fs").append(Math.max(1, Math.round(f.size(style) * 2)));
		if (f.bold(style)) {
			b.append("\\b");
		}
		b.append("\\cf").append(color(f.color()));
		return b.toString();
	}

	private int font(String name) {
		int index = fonts.indexOf(name);
		if (index < 0) {
			fonts.add(name);
			index = fonts.size() - 1;
		}
		return index;
	}

	/**
	 * Index into the colour table; entry 0 is the automatic colour.
	 */
	private int color(Color c) {
		Color rgb = new Color(c.getRed(), c.getGreen(), c.getBlue());
		int index = colors.indexOf(rgb);
		if (index < 0) {
			colors.add(rgb);
			index = colors.size() - 1;
		}
		return index + 1;
	}

	private static long tw(double points) {
		return Math.round(points * 20);
	}

	private static String escape(String text) {
		StringBuilder b = new StringBuilder();
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			if (c == '\\' || c == '{' || c == '}') {
				b.append('\\').append(c);
			} else if (c == DocumentBuilder.LINE_BREAK || c == '\n') {
				b.append("\\line ");
			} else if (c == DocumentBuilder.PAGE_BREAK) {
				b.append("\\page ");
			} else if (c == '\t') {
				b.append("\\tab ");
			} else if (c < 32) {
				b.append(' ');
			} else if (c > 126) {
				b.append("\\u").append((int) (short) c).append('?');
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
