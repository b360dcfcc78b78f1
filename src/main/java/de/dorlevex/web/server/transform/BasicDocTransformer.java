/*
 * Renders a result tree of nested blocks into a word-processing document with Aspose.Words and
 * saves it in the format given to the constructor. The static init must run first: it stores the
 * base URL, resource loader and request builder shared by every instance, and applies the library
 * licenses and font folder. transform opens an optional template and fills its existing custom
 * properties. It then walks the blocks recursively through build, which either writes flowing
 * headings and paragraphs or, in layout mode, nests tables sized by a zoom factor. Tables are
 * delegated to DocTableTransformer, and charts are inserted as images fetched from servlets under
 * the base URL; the builder, zoom, heading level and layout flag are instance state shared by all
 * build methods during one run.
 */
package de.dorlevex.web.server.transform;

import com.aspose.words.Border;
import com.aspose.words.BorderCollection;
import com.aspose.words.BreakType;
import com.aspose.words.Cell;
import com.aspose.words.CellFormat;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.DocumentProperty;
import com.aspose.words.FontSettings;
import com.aspose.words.License;
import com.aspose.words.LineStyle;
import com.aspose.words.PageSetup;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.PreferredWidth;
import com.aspose.words.RowFormat;
import com.aspose.words.Shape;
import com.aspose.words.Style;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.URLHelper;
import de.dorlevex.util.color.ColorHelper;
import de.dorlevex.web.server.transform.i18n.I18N;
import de.dorlevex.web.server.transform.request.RequestBuilder;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectgroupType;
import de.dorlevex.xml.data.result.RselectsType;
import de.dorlevex.xml.data.result.RtextType;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BasicDocTransformer implements Transformer {
	/**
	 * Set only after both licenses are applied; while it is false, a later init call runs again
	 * and overwrites the stored loader, request builder and URL.
	 */
	private static boolean isInitialized = false;
	private static ResourceLoader resourceLoader;
	private static RequestBuilder requestBuilder;
	private static String baseUrl;
	private DocumentBuilder builder;
	/**
	 * Pixel width every chart image is requested at; the requested height is scaled by the same
	 * factor.
	 */
	private double ecScaleTo = 1000;
	/**
	 * Points per block pixel, never above 1, computed from the result's total width; in flow mode
	 * getZoom replaces it per block.
	 */
	private double pxfactor;
	private int format;
	/**
	 * Current heading depth, raised for each titled block while its content is built and lowered
	 * afterwards.
	 */
	private int level;
	/**
	 * True unless the result asks for layout export; it chooses between the flow and the layout
	 * build paths.
	 */
	private boolean flowLayout;

	public static void init(String webUrl, ResourceLoader loader, RequestBuilder builder, final String fontFolder) {
		if (isInitialized) {
			return;
		}
		BasicDocTransformer.baseUrl = webUrl;
		BasicDocTransformer.resourceLoader = loader;
		BasicDocTransformer.requestBuilder = builder;
		try {
			// Builds the license XML in memory; the same text is then applied to both the Words
			// and the Cells library.
			String l = "";
			l += "<License>";
			l += "  <Data>";
			l += "    <LicensedTo>Example Licensee</LicensedTo>";
			l += "    <LicenseType>Developer OEM</LicenseType>";
			l += "    <LicenseNote>Limited to 1 developer.</LicenseNote>";
			l += "    <OrderID>ORDER-ID-PLACEHOLDER</OrderID>";
			l += "    <OEM>This is a redistributable license</OEM>";
			l += "    <Products>";
			l += "      <Product>Aspose.Total for Java</Product>";
			l += "    </Products>";
			l += "    <EditionType>Enterprise</EditionType>";
			l += "    <SerialNumber>SERIAL-NUMBER-PLACEHOLDER</SerialNumber>";
			l += "    <SubscriptionExpiry>20111027</SubscriptionExpiry>";
			l += "    <LicenseVersion>2.2</LicenseVersion>";
			l += "  </Data>";
			l += "  <Signature>SIGNATURE-PLACEHOLDER</Signature>";
			l += "</License>";
			ByteArrayInputStream in = new ByteArrayInputStream(l.getBytes());
			License license = new License();
			license.setLicense(in);
			in.close();

			// ASPOSE.CELLS
			in = new ByteArrayInputStream(l.getBytes());
			// The Cells license reads a fresh stream over the same bytes, because the previous
			// stream was consumed and closed.
			com.aspose.cells.License cellsLicense = new com.aspose.cells.License();
			cellsLicense.setLicense(in);
			in.close();

			// Font folder errors are caught on their own, so a bad folder does not keep
			// isInitialized false; true makes the library use only that folder.
			if (fontFolder != null) {
				try {
					boolean useFontsFolderExclusively = true;
					FontSettings.setFontsFolder(fontFolder, useFontsFolderExclusively);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}

			isInitialized = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * format is the save format handed to Document.save at the end of transform.
	 */
	public BasicDocTransformer(int format) {
		this.format = format;
	}

	/**
	 * Every failure, including template parsing and saving, is printed and rethrown as an
	 * IOException carrying only the message.
	 */
	@Override
	public void transform(MultipleresultType result, Locale locale, String folder, OutputStream out) throws IOException {
		try {
			this.flowLayout = !result.exportLayout;

			// The template path is resolved against folder; a missing template is reported on
			// standard output and the export falls back to a blank document.
			if (result.exportTemplate != null && resourceLoader != null) {
				String path = URLHelper.makeAbsolute(result.exportTemplate, folder);
				InputStream templateIn = resourceLoader.load(path);
				if (templateIn == null) {
					System.out.println("Template " + path + " not found");
				} else {
					Document template = new Document(templateIn);
					templateIn.close();
					builder = new DocumentBuilder(template);
				}
			}

			if (builder == null) {
				builder = new DocumentBuilder();
			}

			Document doc = builder.getDocument();

			DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);

			// HEADER / FOOTER
			setCustomProperty("TITLE", result.title);
			setCustomProperty("NAME", result.name);
			setCustomProperty("MODEL", result.model);
			setCustomProperty("AUTHOR", result.author);
			setCustomProperty("CREATIONDATE", result.date);
			setCustomProperty("DATE", dateFormat.format(new Date()));
			setCustomProperty("HEADER", result.header);
			setCustomProperty("FOOTER", result.footer);
			setCustomProperty("USER", result.user);
			// SELECTION holds the selector text of the first top-level block, or is empty when
			// selectors are not exported.
			if (result.exportSelectors) {
				setCustomProperty("SELECTION", getSelectorText(result));
			} else {
				setCustomProperty("SELECTION", "");
			}
			setCustomProperty("I18N_INDEX", I18N.get("export.index", locale));
			setCustomProperty("I18N_PAGE", I18N.get("export.page", locale));
			setCustomProperty("I18N_AUTHOR", I18N.get("export.author", locale));
			setCustomProperty("I18N_DATE", I18N.get("export.date", locale));
			setCustomProperty("I18N_SELECTION", I18N.get("export.selection", locale));

			transform(result, builder);

			// A failure in table layout is ignored so page layout, word count, field update and
			// save still run.
			try {
				doc.updateTableLayout();
			} catch (Throwable th) {
			}
			// Refreshing after all content is in place lets fields on page counts and custom
			// properties show final values before the save.
			doc.updatePageLayout();
			doc.updateWordCount();
			doc.updateFields();
			doc.save(out, format);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Relies on flowLayout already being set, which the other transform does before calling it.
	 */
	public void transform(MultipleresultType result, DocumentBuilder builder) throws Exception {
		this.builder = builder;

		// ALIGNEN FALLS LAYOUT-EXPORT
		if (!flowLayout) {
			result.alignBlocks = true;
			BlockHelper.adjustBlockWidths(result);
		}

		// SKALIEREN AUF PAGEWIDTH
		this.pxfactor = calcZoom(result.width);

		// BUILD
		this.level = 0;
		// Heading depth restarts at 0 for each run, and writing starts at the document end so
		// template content stays in front.
		builder.moveToDocumentEnd();
		build(result);
	}

	/**
	 * In layout mode all blocks share the zoom of the whole result; in flow mode each block is
	 * scaled by its own width.
	 */
	private double getZoom(BlockType block) {
		double pxfactor = this.pxfactor;
		// SKALIEREN AUF PAGEWIDTH
		if (flowLayout) {
			pxfactor = calcZoom(BlockHelper.getWidth(block));
		}
		return pxfactor;
	}

	/**
	 * Printable width over pixel width, capped at 1: a 451-point text width and width 800 give
	 * 0.56, width 400 gives 1.13 and so 1; width 0 divides to infinity and also ends at 1.
	 */
	private double calcZoom(int width) {
		PageSetup ps = builder.getDocument().getLastSection().getPageSetup();
		double pageWidth = ps.getPageWidth() - (ps.getLeftMargin() + ps.getRightMargin());
		double pxfactor = pageWidth / width;
		pxfactor = Math.min(pxfactor, 1);
		return pxfactor;
	}

	private void setCustomProperty(String name, String value) {
		if (value == null) {
			value = "";
		}
		DocumentProperty p = builder.getDocument().getCustomDocumentProperties().get(name);
		if (p != null) {
			p.setValue(value);
		}
	}

	// ---------------------------------------------------------------------------
	// BUILDER
	// ---------------------------------------------------------------------------

	private void build(MultipleresultType result) throws Exception {
		// iterate blocks
		for (Object c : result.getContent()) {
			// Only BlockType children are rendered; the top flag keeps a top block's selector line
			// out of the body.
			if (c instanceof BlockType) {
				BlockType block = (BlockType) c;
				build(result, block, true);
			}
		}
	}

	private void build(MultipleresultType multipleResult, BlockType block, boolean isTopBlock) throws Exception {
		// A block with export false is skipped together with its whole subtree.
		if (!block.export) {
			return;
		}
		// Page breaks are honoured only in flow mode.
		if (flowLayout) {
			// PAGEBREAK
			if (block.pagebreak) {
				builder.insertBreak(BreakType.PAGE_BREAK);
			}
			buildFlowBlock(multipleResult, block, isTopBlock);
		} else {
			buildLayoutBlock(multipleResult, block, isTopBlock);
		}
	}

	private void buildFlowBlock(MultipleresultType multipleResult, BlockType block, boolean isTopBlock) throws Exception {

		// INSERT HEADER
		if (block.title != null && block.title.length() > 0) {
			// Each titled block goes one heading deeper, so a titled block inside another titled
			// block uses style Heading 2.
			level++;
			builder.insertParagraph();
			Style style = builder.getDocument().getStyles().get("Heading " + level);

			builder.getCurrentParagraph().getParagraphFormat().setStyle(style);
			builder.write(block.title);
		}

		// INSERT SELECTION
		if (!isTopBlock && multipleResult.exportSelectors) {
			// Nested blocks write their selector text as a plain paragraph below the heading; top
			// blocks never do.
			String selection = getSelectorText(block);
			if (selection != null) {
				builder.insertParagraph();
				builder.getCurrentParagraph().getParagraphFormat().setStyle(getDefaultStyle());
				builder.write(selection);
			}
		}

		// Per-block zoom in flow mode, the shared zoom otherwise.
		double pxfactor = this.getZoom(block);

		String format = block.format;
		// In flow mode horizontal, tabbed and animated containers are all written as a vertical
		// sequence of their children; an unknown format adds nothing beyond the heading.
		if ("vertical".equals(format)) {
			buildVerticalFlow(multipleResult, block);
		} else if ("horizontal".equals(format)) {
			buildVerticalFlow(multipleResult, block);
		} else if ("tabbed".equals(format)) {
			buildVerticalFlow(multipleResult, block);
		} else if ("animated".equals(format)) {
			buildVerticalFlow(multipleResult, block);
		} else if ("table".equals(format)) {
			buildTable(block, pxfactor);
		} else if ("easychart".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("easychartservlet".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("easychartapplet".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("geochart".equals(format)) {
			buildGeoChart(block, pxfactor);
		} else if ("comment".equals(format)) {
			buildComment(block, pxfactor);
		}

		// Undoes the increment above so sibling blocks reuse the same heading level.
		if (block.title != null && block.title.length() > 0) {
			level--;
		}
	}

	/**
	 * The style at index 0 of the document's styles serves as body style for tables, charts,
	 * selections and comments.
	 */
	private Style getDefaultStyle() {
		return builder.getDocument().getStyles().get(0);
	}

	private void buildVerticalFlow(MultipleresultType multipleResult, BlockType block) throws Exception {
		for (Object c : block.getContent()) {
			if (c instanceof BlockType) {
				BlockType subBlock = (BlockType) c;
				build(multipleResult, subBlock, false);
			}
		}
	}

	private void buildLayoutBlock(MultipleresultType multipleResult, BlockType block, boolean isTopBlock)
			throws Exception {
		// Clearing paragraph formatting first keeps a previous heading style out of this table.
		ParagraphFormat pf = builder.getParagraphFormat();
		pf.clearFormatting();

		// Each block becomes a one-column table: an optional title row, then a content cell
		// holding the body or nested child tables.
		builder.startTable();
		double padding = Constants.DEFAULT_PADDING;
		if (block.padding != null) {
			// padding is given in block pixels and scaled by the zoom in setPadding.
			padding = Double.parseDouble(block.padding);
		}

		// BLOCKBREITE
		int width = BlockHelper.getWidth(block);

		// INSERT HEADER or SELECTOR TEXT
		String title = block.title;
		// INSERT SELECTOR
		if (!isTopBlock && multipleResult.exportSelectors) {
			// Selector text is appended in brackets, e.g. title Sales with selection Region: North
			// gives Sales [Region: North]; with no title only the bracketed text remains.
			String selection = getSelectorText(block);
			if (selection != null) {
				if (title == null) {
					title = "[" + selection + "]";
				} else {
					title += " [" + selection + "]";
				}
			}
		}

		if (title != null && title.length() > 0) {
			Cell cell = builder.insertCell();
			CellFormat cf = cell.getCellFormat();
			cf.clearFormatting();
			setBorders(block.border, cf.getBorders(), pxfactor);
			setPadding(cf, padding, pxfactor);
			cf.setWidth(width * pxfactor);
			cf.setPreferredWidth(PreferredWidth.fromPoints(width * pxfactor));

			// Font
			String font = "Arial";
			if (block.font != null) {
				font = block.font;
			}
			builder.getFont().setName(font);
			double fontSize = Constants.DEFAULT_FONTSIZE;
			if (block.fontSize != null) {
				fontSize = Double.parseDouble(block.fontSize);
			}
			// This method runs only in layout mode, so the size is always scaled, e.g. 10 at zoom
			// 0.5 gives 5 points.
			if (!flowLayout) {
				fontSize *= pxfactor;
			}
			builder.getFont().setSize(fontSize);

			// Colors
			Color fgColor = ColorHelper.decodeColor(block.color, Color.BLACK);
			builder.getFont().setColor(fgColor);

			Color bgColor = ColorHelper.decodeColor(block.border, Color.white);
			cf.getShading().setBackgroundPatternColor(bgColor);

			builder.write(title);

			// OUTLINE-LEVEL
			ParagraphFormat cpf = builder.getCurrentParagraph().getParagraphFormat();
			// The title paragraph takes the current outline level, then level is raised for nested
			// titles and lowered at the end of this method.
			cpf.setOutlineLevel(level++);

			builder.endRow();
		}

		// INSERT CELL
		pf.clearFormatting();
		Cell cell = builder.insertCell();
		CellFormat cf = cell.getCellFormat();
		cf.clearFormatting();
		Color bgColor = ColorHelper.decodeColor(block.background, Color.WHITE);
		cf.getShading().setBackgroundPatternColor(bgColor);

		cf.setWidth(width * pxfactor);
		cf.setPreferredWidth(PreferredWidth.fromPoints(width * pxfactor));

		setBorders(block.border, cf.getBorders(), pxfactor);
		setPadding(cf, padding, pxfactor);

		// Layout mode places horizontal children side by side and stacks tabbed and animated ones
		// vertically.
		String format = block.format;
		if ("vertical".equals(format)) {
			buildVerticalLayout(multipleResult, block);
		} else if ("horizontal".equals(format)) {
			buildHorizontalLayout(multipleResult, block);
		} else if ("tabbed".equals(format)) {
			buildVerticalLayout(multipleResult, block);
		} else if ("animated".equals(format)) {
			buildVerticalLayout(multipleResult, block);
		} else if ("table".equals(format)) {
			buildTable(block, pxfactor);
		} else if ("easychart".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("easychartservlet".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("easychartapplet".equals(format)) {
			buildChart(block, pxfactor);
		} else if ("geochart".equals(format)) {
			buildGeoChart(block, pxfactor);
		} else if ("comment".equals(format)) {
			buildComment(block, pxfactor);
		}
		// Closes this block's table; tables built for child blocks were already closed inside the
		// content cell.
		builder.endTable();

		if (title != null && title.length() > 0) {
			level--;
		}
	}

	/**
	 * Applies the same scaled padding to all four sides, e.g. padding 8 at zoom 0.5 gives 4 points
	 * each.
	 */
	private void setPadding(CellFormat cf, double padding, double pxfactor) {
		cf.setLeftPadding(padding * pxfactor);
		cf.setRightPadding(padding * pxfactor);
		cf.setTopPadding(padding * pxfactor);
		cf.setBottomPadding(padding * pxfactor);
	}

	/**
	 * A null color removes all four borders; otherwise each gets a single line in that color.
	 */
	private void setBorders(String color, BorderCollection borders, double pxfactor) {
		setBorder(color, borders.getLeft(), pxfactor);
		setBorder(color, borders.getRight(), pxfactor);
		setBorder(color, borders.getTop(), pxfactor);
		setBorder(color, borders.getBottom(), pxfactor);
	}

	/**
	 * Children sit side by side in one row, and each exported child after the first is preceded by
	 * a spacer cell 10 pixels wide at the current zoom.
	 */
	private void buildHorizontalLayout(MultipleresultType multipleResult, BlockType block) throws Exception {
		ParagraphFormat pf = builder.getParagraphFormat();
		pf.clearFormatting();

		builder.startTable();
		boolean isFirst = true;
		for (Object c : block.getContent()) {
			if (c instanceof BlockType) {
				BlockType subBlock = (BlockType) c;
				if (!subBlock.export) {
					// Skipping before the spacer means non-exported children leave no gap.
					continue;
				}
				if (!isFirst) {
					Cell cell = builder.insertCell();
					CellFormat cf = cell.getCellFormat();
					cf.setWidth(10 * pxfactor);
					cf.setPreferredWidth(PreferredWidth.fromPoints(10 * pxfactor));
					setPadding(cf, 0, pxfactor);
				}
				isFirst = false;
				Cell cell = builder.insertCell();
				CellFormat cf = cell.getCellFormat();
				cf.clearFormatting();
				setPadding(cf, 0, pxfactor);
				// Child cells get no padding or borders; the child's own table draws its frame.
				cf.getBorders().setLineStyle(LineStyle.NONE);

				int width = BlockHelper.getWidth(subBlock);
				cf.setPreferredWidth(PreferredWidth.fromPoints(width * pxfactor));
				cf.setWidth(width * pxfactor);

				build(multipleResult, subBlock, false);
			}
		}
		builder.endTable();
	}

	private void buildVerticalLayout(MultipleresultType multipleResult, BlockType block) throws Exception {
		// Children are stacked in one-cell rows of the parent's width, with a 10-pixel spacer row
		// between exported children.
		builder.startTable();
		RowFormat rf = builder.getRowFormat();
		rf.clearFormatting();

		int width = BlockHelper.getWidth(block);

		boolean isFirst = true;
		for (Object c : block.getContent()) {
			if (c instanceof BlockType) {
				BlockType subBlock = (BlockType) c;
				if (!subBlock.export) {
					continue;
				}

				if (!isFirst) {
					Cell cell = builder.insertCell();
					CellFormat cf = cell.getCellFormat();
					cf.clearFormatting();
					cf.setWidth(width * pxfactor);
					cf.setPreferredWidth(PreferredWidth.fromPoints(width * pxfactor));
					setPadding(cf, 0, pxfactor);

					rf.clearFormatting();
					rf.setHeight(10 * pxfactor);

					// The spacer's empty paragraph gets a font size equal to the zoom so its text
					// line stays small within the 10-pixel row.
					builder.getFont().setSize(1 * pxfactor);

					builder.endRow();
				}

				Cell cell = builder.insertCell();
				CellFormat cf = cell.getCellFormat();
				cf.clearFormatting();
				cf.setWidth(width * pxfactor);
				cf.setPreferredWidth(PreferredWidth.fromPoints(width * pxfactor));
				setPadding(cf, 0, pxfactor);

				build(multipleResult, subBlock, false);

				// Each child ends its own row, so the next spacer or child starts a new one.
				builder.endRow();
				isFirst = false;
			}
		}
		builder.endTable();
	}

	private void buildTable(BlockType block, double pxfactor) throws Exception {
		// Each ResultType child becomes a table built by DocTableTransformer with the block's
		// keepTogether flag; other content is ignored.
		DocTableTransformer tableTransformer = new DocTableTransformer(builder, baseUrl);
		for (Object c : block.getContent()) {
			if (!(c instanceof ResultType)) {
				continue;
			}
			// In flow mode each table starts in its own paragraph; in layout mode it goes into the
			// current cell.
			if (flowLayout) {
				// IN EIGENER ZEILE EINFÜGEN
				builder.insertParagraph();
			}
			builder.getCurrentParagraph().getParagraphFormat().setStyle(getDefaultStyle());
			ResultType result = (ResultType) c;
			tableTransformer.buildTable(result, pxfactor, block.keepTogether);
		}
	}

	private void buildChart(BlockType block, double pxfactor) throws Exception {
		// IN EIGENER ZEILE EINFÜGEN
		if (flowLayout) {
			builder.insertParagraph();
		}
		builder.getCurrentParagraph().getParagraphFormat().setStyle(getDefaultStyle());

		// BILD-GRÖSSE
		int width = BlockHelper.getWidth(block);
		int height = BlockHelper.getHeight(block);
		// Without an explicit height the chart is half as tall as wide, e.g. width 600 gives
		// height 300.
		if (block.height == null) {
			height = (int) (width * 0.5);
		}
		// In flow mode the chart fills the printable width with its aspect ratio kept: 600×300 on
		// a 451-point text width becomes 451×225 after int truncation.
		if (flowLayout) {
			double ratio = height / (double) width;
			PageSetup ps = builder.getCurrentSection().getPageSetup();
			width = (int) (ps.getPageWidth() - (ps.getLeftMargin() + ps.getRightMargin()));
			height = (int) (width * ratio);
		}

		ChartHelper helper = new ChartHelper(block);
		String url = helper.getUrl();

		// Breite/ Höhe setzen auf 1000 um eine Qualität größer/kleiner skalieren zu können
		double ecFactor =  ecScaleTo / width;
		// ecFactor maps width onto ecScaleTo, e.g. a 500×300 chart gets factor 2 and is requested
		// at 1000×600, while the shape below keeps the unscaled size.
		url += "&width=" + (int)(width * ecFactor);
		url += "&height=" + (int)(height * ecFactor);
		String request = requestBuilder.buildRequest(url);
		Shape shape = builder.insertImage(baseUrl + "/EasyChartServlet?" + request + "&hidelinks=true");
		// Flow sizes are already in points; layout sizes are block pixels scaled by the zoom.
		if (flowLayout) {
			shape.setWidth(width);
			shape.setHeight(height);
		} else {
			shape.setWidth(width * pxfactor);
			shape.setHeight(height * pxfactor);
		}
	}

	private void buildGeoChart(BlockType block, double pxfactor) throws Exception {
		// IN EIGENER ZEILE EINFÜGEN
		if (flowLayout) {
			builder.insertParagraph();
		}
		builder.getCurrentParagraph().getParagraphFormat().setStyle(getDefaultStyle());

		// BILD-GRÖSSE
		int width = BlockHelper.getWidth(block);
		int height = BlockHelper.getHeight(block);
		if (block.height == null) {
			height = (int) (width * 0.5);
		}
		if (flowLayout) {
			double ratio = height / (double) width;
			PageSetup ps = builder.getCurrentSection().getPageSetup();
			width = (int) (ps.getPageWidth() - (ps.getLeftMargin() + ps.getRightMargin()));
			height = (int) (width * ratio);
		}

		GeoChartHelper helper = new GeoChartHelper(block);
		String url = helper.getUrl();

		// Unlike charts, the geo chart image is requested at its display size without rescaling to
		// ecScaleTo.
		url += "&width=" + width;
		url += "&height=" + height;
		String request = requestBuilder.buildRequest(url);
		Shape shape = builder.insertImage(baseUrl + "/GeoChartServlet?" + request);
		if (flowLayout) {
			shape.setWidth(width);
			shape.setHeight(height);
		} else {
			shape.setWidth(width * pxfactor);
			shape.setHeight(height * pxfactor);
		}
	}

	private void buildComment(BlockType block, double pxfactor) {
		for (Object c : block.getContent()) {
			if (c instanceof RtextType) {
				RtextType text = (RtextType) c;
				if (text.value != null) {
					// Each newline-separated part becomes its own default-style paragraph carrying
					// the text's font, size, color and optional bold; entries without a value are
					// skipped.
					String[] parts = StringHelper.splitString(text.value, "\n");
					for (String part : parts) {

						builder.insertParagraph();
						ParagraphFormat pf = builder.getCurrentParagraph().getParagraphFormat();
						pf.clearFormatting();
						pf.setStyle(getDefaultStyle());

						String font = "Arial";
						if (text.font != null) {
							font = text.font;
						}
						builder.getFont().setName(font);
						double fontSize = Constants.DEFAULT_FONTSIZE;
						if (text.fontSize != null) {
							fontSize = Double.parseDouble(text.fontSize);
						}
						builder.getFont().setSize(fontSize);
						if ("bold".equalsIgnoreCase(text.fontWeight)) {
							builder.getFont().setBold(true);
						}

						// Colors
						Color fgColor = ColorHelper.decodeColor(text.color, Color.BLACK);
						builder.getFont().setColor(fgColor);

						builder.write(part);
						// Bold applies to this line only; later text starts non-bold again.
						builder.getFont().setBold(false);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// SELECTOR TEXT
	// ---------------------------------------------------------------------------

	private String getSelectorText(MultipleresultType r) {
		// Only the first BlockType among the result's children is used; null when there is none or
		// it has no selector text.
		for (Object c : r.getContent()) {
			if (c instanceof BlockType) {
				return getSelectorText((BlockType) c);
			}
		}
		return null;
	}

	/**
	 * The block's own selector field wins; otherwise the first RselectsType child is used, and
	 * null means there is no selection text.
	 */
	private String getSelectorText(BlockType b) {
		if (b.selector != null) {
			return createSelectorText(b.selector);
		}
		for (Object c : b.getContent()) {
			if (c instanceof RselectsType) {
				return createSelectorText((RselectsType) c);
			}
		}
		return null;
	}

	/**
	 * Plain selects and the selects inside groups are flattened into one list in content order; an
	 * empty list yields null so callers write nothing.
	 */
	private String createSelectorText(RselectsType s) {
		StringBuffer b = new StringBuffer();
		for (Object o : s.getContent()) {
			if (o instanceof RselectType) {
				RselectType select = (RselectType) o;
				createSelectorText(b, select);
			} else if (o instanceof RselectgroupType) {
				RselectgroupType group = (RselectgroupType) o;
				for (RselectType select : group.getSelects()) {
					createSelectorText(b, select);
				}
			}
		}
		if (b.length() == 0) {
			return null;
		}
		return b.toString();
	}

	/**
	 * Appends label: text, with a comma separator after the first entry, e.g. Region: North,
	 * Product: Tools; the label falls back from title to name to dimension.
	 */
	private void createSelectorText(StringBuffer b, RselectType select) {
		if (b.length() > 0) {
			b.append(", ");
		}
		String title = select.title;
		if (title == null) {
			title = select.name;
		}
		if (title == null) {
			title = select.dimension;
		}
		b.append(title);
		b.append(": ");
		b.append(select.text);
	}

	// ---------------------------------------------------------------------------
	// HELPER
	// ---------------------------------------------------------------------------

	private void setBorder(String color, Border border, double pxfactor) {
		// Line width follows the zoom but never exceeds 1 point, e.g. 0.5 at zoom 0.5.
		if (color != null) {
			border.setColor(ColorHelper.decodeColor(color, Color.BLACK));
			border.setLineWidth(Math.min(1, pxfactor));
			border.setLineStyle(LineStyle.SINGLE);
		} else {
			border.setLineStyle(LineStyle.NONE);
		}
	}
}
