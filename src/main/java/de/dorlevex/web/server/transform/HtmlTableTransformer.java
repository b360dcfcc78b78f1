/*
 * Renders report result blocks as one strict HTML 4.01 document through the MXSerializer handed to
 * the constructor, which also writes the doctype, so construction must come before any output.
 * addTable(BlockType, ...) is the entry point: it writes a head with one CSS rule per result
 * style, then a body holding each ResultType as either a single table or a four-pane scrollable
 * layout. Both paths end in the private addTable, which writes rows and cells and delegates drill
 * icons and cell content to addDrillDown and addCellText. The id counters and the StyleHelper live
 * on the instance, so ids are numbered across every table this transformer writes.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.URLHelper;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.StyleType;
import de.dorlevex.xml.data.result.ValueType;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.xmlpull.mxp1_serializer.MXSerializer;

public class HtmlTableTransformer extends AbstractXmlTransformer {
	/**
	 * Charset declared in the generated meta tag and used to URL-encode text, font, colour and
	 * background for the TextServlet image URLs.
	 */
	private final static String ENCODING = "iso-8859-1";

	/**
	 * Per-instance counters behind the "__gwt_input_", "__gwt_table_", "__gwt_stable_" and
	 * "__gwt_xtable_" ids; each starts at 1 and only grows, so ids stay distinct within one
	 * document.
	 */
	private int nextInputID = 1;
	private int nextTableID = 1;
	private int nextSTableID = 1;
	private int nextXTableID = 1;

	private String queryString;
	private int windowNumber;
	private String context;
	private String webFolder;
	private StyleHelper styleHelper;
	private AgentInfo agentInfo;

	public HtmlTableTransformer(MXSerializer xs, int windowNumber, String context, String webFolder, String queryString, AgentInfo agentInfo) {
		super();

		init(xs, null);
		this.windowNumber = windowNumber;
		this.context = context;
		this.queryString = queryString;
		if (this.queryString == null) this.queryString = "";
		this.styleHelper = new StyleHelper();
		this.agentInfo = agentInfo;

		// A null context falls back to the fixed default path.
		if (this.context == null) this.context = "/iolap/";
		// webFolder is set only when both constructor arguments are non-null, otherwise it stays
		// null; collapsing "//" joins e.g. "/app/" and "/web" into "/app/web".
		if (context != null && webFolder != null) {
			this.webFolder = context + webFolder;
			this.webFolder = StringHelper.replace(this.webFolder, "//", "/");
		}

		// A failure to write the doctype is only printed, so construction still succeeds.
		try {
			xs.docdecl("!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the stylesheet link, the charset meta and an inline style block for every ResultType
	 * in the block; results whose styles are null add no rules.
	 */
	private void addHeader(BlockType block) throws IOException {
		startTag("head");
		addTag("link", "rel", "stylesheet", "href", "viewer/stylesheets/report.css", "type", "text/css");
		addTag("meta", "http-equiv", "Content-Type", "content", "text/html; charset=iso-8859-1");
		startTag("style");
		addAttribute("type", "text/css");
		for (Object o : block.getContent()) {
			if (o instanceof ResultType) {
				ResultType result = (ResultType) o;
				if (result.styles == null) continue;
				for (StyleType style : result.styles) {
					String s = null;
					s = addStyle(s, "color", style.color);
					s = addStyle(s, "background-color", style.background);
					s = addStyle(s, "text-align", style.align);
					s = addStyle(s, "vertical-align", style.valign);
					s = addStyle(s, "font-family", style.font);
					s = addStyle(s, "font-weight", style.fontWeight);
					s = addStyle(s, "font-size", style.fontSize, "px");
					// Border values get " solid 1px" appended, so a border colour "#000000"
					// becomes "#000000 solid 1px"; sizes and paddings get a "px" suffix.
					s = addStyle(s, "border-left", style.leftborder, " solid 1px");
					s = addStyle(s, "border-right", style.rightborder, " solid 1px");
					s = addStyle(s, "border-top", style.topborder, " solid 1px");
					s = addStyle(s, "border-bottom", style.bottomborder, " solid 1px");
					s = addStyle(s, "padding-left", style.leftpadding, "px");
					s = addStyle(s, "padding-right", style.rightpadding, "px");
					s = addStyle(s, "padding-top", style.toppadding, "px");
					s = addStyle(s, "padding-bottom", style.bottompadding, "px");
					// The ".pivottable .c<id>" selector matches the "pivottable" class on each
					// table and the "c" + style id class placed on cells in addTable.
					String name = "c" + style.id;
					addText(".pivottable ." + name + " {" + s + "}\n");
				}
			}
		}
		endTag("style");
		endTag("head");
	}

	/**
	 * Head first, then body; each ResultType of the block is rendered as the four-pane layout when
	 * fixedHeader is set, otherwise as a single full-width table.
	 */
	public void addTable(BlockType block, boolean fixedHeader, boolean scriptLoad) throws IOException {
		addHeader(block);
		
		startTag("body");
		if (block.background != null) {
			addAttribute("style", "background-color: " + block.background);
		}
		for (Object o : block.getContent()) {
			if (o instanceof ResultType) {
				ResultType result = (ResultType) o;
				if (fixedHeader) {
					addScrollableTable(block, result);
				} else {
					addSingleTable(result);
				}
			}
		}
		// The current time as a query parameter gives the script URL a new value on every render,
		// so browsers fetch it again instead of reusing a cached copy.
		if (scriptLoad) {
			startTag("script");
			addAttribute("src", "viewer/viewer.nocache.js?s=" + System.currentTimeMillis());
			addAttribute("language", "javascript");
			endTag("script");
		}
		endTag("body");
	}

	/**
	 * Splits the result into corner, x-axis, y-axis and body parts and places each in an
	 * absolutely positioned div inside a fixed-size, relatively positioned outer div; only the
	 * body pane has overflow auto.
	 */
	public void addScrollableTable(BlockType block, ResultType result) throws IOException {
		try {
			// A result without column infos produces no output at all.
			if (result.getColumnInfos().isEmpty()) return;
			styleHelper.addStyles(result);

			int innerWidth = BlockHelper.getInnerWidth(block);
			int innerHeight = BlockHelper.getInnerHeight(block);
			String id = "__gwt_xtable_" + nextXTableID++;

			ResultType corner = ResultReducer.getCorner(result);
			ResultType xaxis = ResultReducer.getXAxis(result);
			ResultType yaxis = ResultReducer.getYAxis(result);
			ResultType body = ResultReducer.getBody(result);

			if (agentInfo.isIE()) {
				IECorrector.correct(agentInfo, styleHelper, corner);
				IECorrector.correct(agentInfo, styleHelper, xaxis);
				IECorrector.correct(agentInfo, styleHelper, yaxis);
				if (body != null) IECorrector.correct(agentInfo, styleHelper, body);
			}

			// The corner pane takes the larger of the corner and y-axis widths and of the corner
			// and x-axis heights; e.g. corner width 120 and y-axis width 150 give cornerWidth 150,
			// so the x-axis and body panes start at left 150.
			int cornerWidth = Math.max(corner == null ? 0 : corner.width, yaxis == null ? 0 : yaxis.width);
			int cornerHeight = Math.max(corner == null ? 0 : corner.height, xaxis == null ? 0 : xaxis.height);

			String style;
			style = null;
			style = addStyle(style, "width", innerWidth, "px");
			style = addStyle(style, "height", innerHeight, "px");
			style = addStyle(style, "overflow", "hidden");
			style = addStyle(style, "position", "relative");
			startTag("div");
			addAttribute("style", style);
			addAttribute("id", id);

			// Corner pane at the top-left, one pixel wider and taller than the corner size.
			style = null;
			style = addStyle(style, "position", "absolute");
			style = addStyle(style, "top", 0, "px");
			style = addStyle(style, "left", 0, "px");
			style = addStyle(style, "overflow", "hidden");
			style = addStyle(style, "width", cornerWidth + 1, "px");
			style = addStyle(style, "height", cornerHeight + 1, "px");
			startTag("div");
			addAttribute("style", style);
			addTable(corner, 0, 0, styleHelper, false);
			endTag("div");

			// X-axis pane ("_x") spans the rest of the width next to the corner.
			style = null;
			style = addStyle(style, "position", "absolute");
			style = addStyle(style, "top", 0, "px");
			style = addStyle(style, "left", cornerWidth, "px");
			style = addStyle(style, "overflow", "hidden");
			style = addStyle(style, "width", innerWidth - cornerWidth, "px");
			style = addStyle(style, "height", cornerHeight + 1, "px");
			startTag("div");
			addAttribute("id", id + "_x");
			addAttribute("style", style);
			addTable(xaxis, 0, -cornerWidth, styleHelper, false);
			// Except on touch pads, a 20x1 px spacer placed at the full result width minus the
			// corner width extends the x-axis pane's content 20 px beyond the table.
			if (!agentInfo.isTouchPad()) {
				startTag("div");
				style = null;
				style = addStyle(style, "position", "absolute");
				style = addStyle(style, "width", 20, "px");
				style = addStyle(style, "height", 1, "px");
				style = addStyle(style, "left", result.width - cornerWidth, "px");
				style = addStyle(style, "top", 0, "px");
				addAttribute("style", style);
				endTag("div");
			}
			endTag("div");

			// Y-axis pane ("_y") below the corner; off touch pads it gets a matching 1x20 px
			// spacer at the full result height minus the corner height.
			style = null;
			style = addStyle(style, "position", "absolute");
			style = addStyle(style, "top", cornerHeight, "px");
			style = addStyle(style, "left", 0, "px");
			style = addStyle(style, "overflow", "hidden");
			style = addStyle(style, "width", cornerWidth + 1, "px");
			style = addStyle(style, "height", innerHeight - cornerHeight, "px");
			startTag("div");
			addAttribute("id", id + "_y");
			addAttribute("style", style);
			addTable(yaxis, -cornerHeight, 0, styleHelper, false);
			if (!agentInfo.isTouchPad()) {
				startTag("div");
				style = null;
				style = addStyle(style, "position", "absolute");
				style = addStyle(style, "width", 1, "px");
				style = addStyle(style, "height", 20, "px");
				style = addStyle(style, "top", result.height - cornerHeight, "px");
				style = addStyle(style, "left", 0, "px");
				addAttribute("style", style);
				endTag("div");
			}
			endTag("div");

			// Body pane ("_body"), the only one that scrolls; addTable returns at once if body is
			// null, leaving this div empty.
			style = null;
			style = addStyle(style, "position", "absolute");
			style = addStyle(style, "top", cornerHeight, "px");
			style = addStyle(style, "left", cornerWidth, "px");
			style = addStyle(style, "overflow", "auto");
			style = addStyle(style, "width", innerWidth - cornerWidth, "px");
			style = addStyle(style, "height", innerHeight - cornerHeight, "px");
			startTag("div");
			addAttribute("style", style);
			addAttribute("id", id + "_body");
			addTable(body, -cornerHeight, -cornerWidth, styleHelper, false);
			endTag("div");

			endTag("div");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Non-scrolling path: one wrapper div with its own id, and the table stretched to 100% width.
	 */
	public void addSingleTable(ResultType result) throws IOException {
		startTag("div");
		addAttribute("id", "__gwt_stable_" + nextSTableID++);
		styleHelper.addStyles(result);
		if (agentInfo.isIE()) {
			IECorrector.correct(agentInfo, styleHelper, result);
		}
		addTable(result, 0, 0, styleHelper, true);
		endTag("div");
	}

	/**
	 * Writes one table: a colgroup of visible columns, then rows that start in thead and move to
	 * tbody at the first visible non-header series. Hidden columns and rows are skipped and the
	 * spans that cross them shrink to match.
	 */
	private void addTable(ResultType result, int top, int left, StyleHelper styleHelper, boolean width100) throws IOException {
		if (result == null) return;
		String style = null;
		// Full-width tables use 100%; pane tables use the result's pixel width, one pixel less on
		// IE9.
		if (width100) {
			style = addStyle(style, "width", "100%");
		} else {
			int width = result.width;
			if (agentInfo.isIE9()) --width;
			style = addStyle(style, "width", width, "px");
		}
		if (agentInfo.isFF()) style = addStyle(style, "margin-left", "1px");
		startTag("table");
		addAttribute("id", "__gwt_table_" + nextTableID++);
		addAttribute("class", "pivottable");
		addAttribute("style", style);
		addAttribute("cellpadding", 0);
		addAttribute("cellspacing", 0);
		addAttribute("highlight-color", result.highlightColor);
		// Column and cell visibility are both tested with isColumnHidden at row 0, so the col
		// elements line up with the cells written below.
		startTag("colgroup");
		int x = -1;
		for (ColumnInfoType info : result.getColumnInfos()) {
			++x;
			if (ResultHelper.isColumnHidden(result, x, 0)) continue;
			addTag("col", "width", "" + info.width + "px");
		}
		endTag("colgroup");
		startTag("thead");
		boolean inHeader = true;
		// On IE a zero-height, undisplayed row is written first, with one th for every column,
		// hidden ones included.
		if (agentInfo.isIE()) {
			startTag("tr");
			addAttribute("height", "0px");
			addAttribute("style", "display: none;");
			for (int c = 0; c < result.getColumnInfos().size(); c++) {
				startTag("th");
				addAttribute("height", "0px");
				endTag("th");
			}
			endTag("tr");
		}
		int y = -1;
		for (SeriesType series : result.series) {
			++y;
			if (series.hidden) continue;
			// Once a visible series is not a header, thead is closed for good; if every visible
			// series is a header, the final endTag closes thead instead of tbody.
			if (!series.header && inHeader) {
				endTag("thead");
				startTag("tbody");
				inHeader = false;
			}
			startTag("tr");
			addAttribute("height", "" + series.height + "px");
			x = -1;
			for (ValueType value : series.values) {
				++x;
				if (ResultHelper.isColumnHidden(result, x, 0)) continue;

				// Cells of header series are th unless they are corner cells; cells of other
				// series are th only when the value itself is marked header.
				String tag = "td";
				if (series.header) {
					if (!value.corner) tag = "th";
				} else {
					if (value.header) tag = "th";
				}

				// Spans count hidden columns and rows too, so the hidden ones the span covers are
				// subtracted; e.g. colspan "3" at x=2 checks columns 3 and 4, and if column 4 is
				// hidden the emitted colspan is 2.
				int colspan = 0;
				if (value.colspan != null) {
					colspan = Integer.parseInt(value.colspan);
					colspan -= countInvisibleColumns(result, x + 1, colspan - 1);
				}
				int rowspan = 0;
				if (value.rowspan != null) {
					rowspan = Integer.parseInt(value.rowspan);
					rowspan -= countInvisibleRows(result, y + 1, rowspan - 1);
				}
				// A hidden value covered by another cell's span writes nothing; a hidden value
				// that is not spanned becomes an empty placeholder cell that keeps its spans.
				if (value.hidden) {
					if (!value.spanned) {
						startTag(tag);
						if (colspan > 0) addAttribute("colspan", colspan);
						if (rowspan > 0) addAttribute("rowspan", rowspan);
						endTag(tag);
					}
				} else {
					String styleId = value.style;
					String valign = styleHelper.get(styleId, "valign");
					String align = styleHelper.get(styleId, "align");

					startTag(tag);
					if (styleId != null) addAttribute("class", "c" + styleId);
					if (colspan > 0) addAttribute("colspan", colspan);
					if (rowspan > 0) addAttribute("rowspan", rowspan);

					// For drill cells the left padding is the icon width plus the style's left
					// padding, and a negative text indent of the icon width moves the first line
					// back into that padding; with fixed column widths neither is applied.
					String cstyle = null;
					if (value.drilldown) {
						int dw = Constants.DRILLDOWN_ICON_WIDTH;
						String lp = styleHelper.get(styleId, "leftpadding");
						if (lp != null) dw += Integer.parseInt(lp);
						if (!result.fixedColWidths) {
							cstyle = addStyle(cstyle, "padding-left", dw, "px", true);
							cstyle = addStyle(cstyle, "text-indent", -Constants.DRILLDOWN_ICON_WIDTH, "px");
						}
					}

					// Input cells get a running id, their coordinate and inline copies of the
					// style's background, font, size, weight and alignment.
					if (value.inputid != null) {
						String id = "__gwt_input_" + nextInputID++;
						addAttribute("id", id);
						addAttribute("coordinate", value.inputid);
						cstyle = addStyle(cstyle, "background-color", styleHelper.get(styleId, "background"));
						cstyle = addStyle(cstyle, "font-family", styleHelper.get(styleId, "font"));
						cstyle = addStyle(cstyle, "font-size", styleHelper.get(styleId, "size"));
						cstyle = addStyle(cstyle, "font-weight", styleHelper.get(styleId, "weight"));
						cstyle = addStyle(cstyle, "text-align", styleHelper.get(styleId, "align"));
					}
					String text = value.display;
					if (text == null) text = value.raw;
					// Cells with no display or raw text and no input id get a zero font size;
					// addCellText then writes just a non-breaking space for them.
					if ((text == null || text.length() == 0) && value.inputid == null) {
						addAttribute("style", "font-size: 0px;");
					}
					addAttribute("style", cstyle);
					// With fixed column widths the cell content sits in a div that hides overflow.
					if (result.fixedColWidths) {
						startTag("div");
						addAttribute("style", "overflow: hidden");
					}
					// The drill icon goes before the content unless the text is rotated with
					// bottom valign or unrotated with right align; those two cases add it after
					// the content below.
					if (value.drilldown) {
						if (value.rotate) {
							if (!"bottom".equalsIgnoreCase(valign)) {
								addDrillDown(value);
								startTag("br");
								endTag("br");
							}
						} else {
							if (!"right".equalsIgnoreCase(align)) {
								addDrillDown(value);
							}
						}
					}
					// Links are only rendered when the value also has raw text.
					if (value.link != null && value.raw != null) {
						String link = value.link;
						// Parameters are joined with "?" or "&" as the link requires, and the
						// window number follows; after that first join the link always contains
						// "?", so "__wn" is always added with "&", e.g. "report.jsp" with "a=1"
						// and window 3 gives "report.jsp?a=1&__wn=3".
						if (value.linkparameters != null) {
							if (link.contains("?")) link += "&";
							else link += "?";
							link += value.linkparameters;
							if (link.contains("?")) link += "&";
							else link += "?";
							link += "__wn=" + windowNumber;
						}
						if (value.linkicon != null) {
							addCellText(styleHelper, value, text, value.rotate);
							startTag("img");
							addAttribute("class", "link");
							addAttribute("style", "display: inline;");
							addAttribute("align", "top");
							String path = URLHelper.makeAbsolute(value.linkicon, webFolder);
							addAttribute("src", path);
							addAttribute("border", 0);
							addAttribute("title", value.linkname);
							addAttribute("linkhref", link);
							addAttribute("linktarget", value.linktarget);
							endTag("img");
						} else {
							startTag("div");
							addAttribute("class", "link");
							addAttribute("style", "display: inline;");
							addAttribute("title", value.linkname);
							addAttribute("linkhref", link);
							addAttribute("linktarget", value.linktarget);
							addCellText(styleHelper, value, text, value.rotate);
							endTag("div");
						}
					} else {
						addCellText(styleHelper, value, text, value.rotate);
					}
					if (value.drilldown) {
						if (value.rotate) {
							if ("bottom".equalsIgnoreCase(valign)) {
								startTag("br");
								endTag("br");
								addDrillDown(value);
							}
						} else {
							if ("right".equalsIgnoreCase(align)) {
								addDrillDown(value);
							}
						}
					}
					if (result.fixedColWidths) {
						endTag("div");
					}
					endTag(tag);
				}
			}
			endTag("tr");
		}
		endTag(inHeader ? "thead" : "tbody");
		endTag("table");
	}

	/**
	 * Counts hidden columns among the c columns that start at index x, with c first capped at the
	 * result's valueCount.
	 */
	private int countInvisibleColumns(ResultType block, int x, int c) {
		int count = 0;
		c = Math.min(c, block.valueCount);
		for (int i = 0; i < c; i++) {
			if (block.getColumnInfos().get(x + i).hidden) ++count;
		}
		return count;
	}

	/**
	 * Row counterpart of countInvisibleColumns, indexing series from y and capping c at
	 * seriesCount.
	 */
	private int countInvisibleRows(ResultType block, int y, int c) {
		int count = 0;
		c = Math.min(c, block.seriesCount);
		for (int i = 0; i < c; i++) {
			if (block.series.get(y + i).hidden) ++count;
		}
		return count;
	}

	/**
	 * Writes the drill icon image carrying the value id and its options flag; only values with
	 * options get a pointer cursor.
	 */
	private void addDrillDown(ValueType value) throws IOException {
		startTag("img");
		addAttribute("drillid", value.id);
		addAttribute("options", value.drilldownOptions);
		String style;
		style = null;
		style = addStyle(style, "display", "inline");
		style = addStyle(style, "vertical-align", "top");
		if (value.drilldownOptions) style = addStyle(style, "cursor", "pointer");
		addAttribute("style", style);		
		// A value with options shows the drill-up icon when the query string contains "_drill="
		// plus its id, e.g. id "7" in "x=1&_drill=7", and the drill-down icon otherwise.
		if (value.drilldownOptions) {
			if (queryString.indexOf("_drill=" + value.id) == -1) {
				addAttribute("src", "icons/icon_drilldown.gif");
			} else {
				addAttribute("src", "icons/icon_drillup.gif");
			}
		} else {
			addAttribute("src", "icons/icon_nodrill.gif");
		}
		endTag("img");
	}

	/**
	 * Writes a cell's content in one of three forms: an image when isImage accepts the text,
	 * line-broken text, or, for rotated cells, an image URL built from the text and its style.
	 */
	private void addCellText(StyleHelper styleHelper, ValueType value, String text, boolean rotated) throws IOException {
		String styleid = value.style;
		// Empty text writes a non-breaking space, except in input cells, which stay empty.
		if (text == null || text.length() == 0) {
			if (value.inputid == null) addEntity("nbsp");
			return;
		}
		// The style attribute is set before the img starts, so it lands on the element still open
		// around the content; the image URL is resolved against webFolder.
		if (isImage(text)) {
			addAttribute("style", "font-size: 0px; display: block;");
			startTag("img");
			String url = URLHelper.makeAbsolute(text, webFolder);
			addAttribute("src", url);
			addAttribute("border", 0);
			String style = "";
			if (value.imageWidth != null) style += "width: " + value.imageWidth + ";";
			if (value.imageHeight != null) {
				if (style.length() > 0) style += " ";
				style += "height: " + value.imageHeight + ";";
			}
			if (style.length() > 0) {
				addAttribute("style", style);
			}
			endTag("img");
		} else {
			if (!rotated) {
				String[] texts = StringHelper.splitString(text, "\\n");
				boolean first = true;
				// br alternates: an open br tag comes before the second, fourth and later
				// even-numbered lines and is closed before the next line, and a br still open
				// after the last line is closed, so the serializer's tags stay balanced.
				boolean br = false;
				for (String line : texts) {
					if (!first) {
						if (br) {
							endTag("br");
							br = false;
						} else {
							startTag("br");
							br = true;
						}
						if (line.length() == 0) addEntity("nbsp");
						else addText(line);
					} else {
						first = false;
						if (line.length() == 0) addEntity("nbsp");
						else addText(line);
					}
				}
				if (br) endTag("br");
			} else {
				// rotated text is rendered as an image by the text servlet
				StringBuffer b = new StringBuffer();
				if (context != null) {
					b.append(context + "/");
				}
				b.append("TextServlet?text=");
				b.append(URLEncoder.encode(text, ENCODING));
				// Size defaults to 11 when the style has none; font, colour and background are
				// added only when the style has them.
				String size = styleHelper.get(styleid, "size");
				if (size != null) {
					b.append("&size=" + size);
				} else {
					b.append("&size=11");
				}
				String font = styleHelper.get(styleid, "font");
				if (font != null) b.append("&font=" + URLEncoder.encode(font, ENCODING));
				String color = styleHelper.get(styleid, "color");
				if (color != null) b.append("&color=" + URLEncoder.encode(color, ENCODING));
				String background = styleHelper.get(styleid, "background");
				if (background != null) b.append("&background=" + URLEncoder.encode(background, ENCODING));
				startTag("img");
				addAttribute("src", b.toString());
				addAttribute("alt", text);
				endTag("img");
			}
		}
	}
}
