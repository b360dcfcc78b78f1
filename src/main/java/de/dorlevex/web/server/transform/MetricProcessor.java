/*
 * Computes cell, series, column and table sizes for a result before rendering. process makes one
 * pass over every series and value. It measures text with TextSizeDetector or images with
 * ImageSizeDetector, adds padding, margins and icon sizes, and divides by span counts. Per-column
 * maxima go into two maps, one for widths declared on cells and one for measured widths. Series
 * heights are written during the pass; afterwards columnInfos is rebuilt from the first series'
 * length and the table's width and height are summed.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.util.URLHelper;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.StyleType;
import de.dorlevex.xml.data.result.ValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MetricProcessor {
	/**
	 * Loader and document path, handed to ImageSizeDetector to locate images given by relative
	 * path.
	 */
	private ResourceLoader repositoryService;
	private String path;

	public MetricProcessor(ResourceLoader repositoryService, String path) {
		this.repositoryService = repositoryService;
		this.path = path;
	}

	public void process(ResultType result) {

		// parameter validating
		
		if (result == null || result.series == null
				|| result.series.isEmpty()) {
			// With nothing to measure, columnInfos, width and height keep their old values.
			return;
		}

		// extracting needed informations
		
		StyleParser styleFactory = new StyleParser(result.styles);
		// Column index to the largest width declared on any cell through value.width.
		// autoColumnWidths holds the largest measured width per index.
		Map<Integer, Integer> fixedColumnWidths = new HashMap<Integer, Integer>();
		Map<Integer, Integer> autoColumnWidths = new HashMap<Integer, Integer>();
		
		// size calculation, one pass

		for (int y = 0; y < result.series.size();) {
			SeriesType series = result.series.get(y);
			// Stays -1 only for a series without values; then the series height is not
			// overwritten.
			int seriesHeight = -1;
			// Hidden values still get measured and still raise heights and widths; they only
			// decide whether the whole series counts as visible.
			boolean seriesVisible = false;

			for (int x = 0; x < series.getValues().size(); x++) {
				ValueType value = series.getValues().get(x);

				if (!value.hidden) {
					seriesVisible = true;
				}
				
				int valueWidth = 0;
				int valueHeight = 0;
				// Display text wins over raw. If both are null, only an explicit height and the
				// rowspan division apply to the cell.
				String valueText = value.display;
				if (valueText == null) {
					valueText = value.raw;
				}
				StyleType style = styleFactory.get(value.style);

				// does the cell have content?
				if (valueText != null) {
					// Padding defaults to 1 per side. Style values are parsed as doubles and
					// truncated, e.g. "2.7" gives 2.
					int paddingLeft = 1;
					int paddingRight = 1;
					int paddingTop = 1;
					int paddingBottom = 1;
					if (style != null) {
						if (style.leftpadding != null) {
							paddingLeft = (int) (Double.parseDouble(style.leftpadding));
						}
						if (style.rightpadding != null) {
							paddingRight = (int) (Double.parseDouble(style.rightpadding));
						}
						if (style.toppadding != null) {
							paddingTop = (int) (Double.parseDouble(style.toppadding));
						}
						if (style.bottompadding != null) {
							paddingBottom = (int) (Double.parseDouble(style.bottompadding));
						}
					}

					// Images are recognized only by file extension (see isImage).
					if (isImage(valueText)) {
						if (!URLHelper.isAbsolute(valueText)) {
							String folder = FileUtils.getFolder(path);
							valueText = URLHelper.makeAbsolute(valueText, folder);
							// The first character of the absolute form is dropped before
							// ImageSizeDetector applies its own path handling.
							valueText = valueText.substring(1);
						}
						
						ImageSizeDetector sizeDetect = new ImageSizeDetector(repositoryService, valueText, path);
						valueWidth = sizeDetect.getWidth();
						valueHeight = sizeDetect.getHeight();
						valueWidth += paddingLeft + paddingRight + Constants.DEFAULT_HORIZONTAL_MARGIN;
						valueHeight += paddingTop + paddingBottom + Constants.DEFAULT_VERTICAL_MARGIN;
					}
					else {
						// Falls back to Arial and Constants.DEFAULT_FONTSIZE. A style fontSize
						// must be an integer string or parseInt throws.
						String font = "Arial";
						int fontSize = Constants.DEFAULT_FONTSIZE;
						if (style != null) {
							if (style.font != null) {
								font = style.font;
							}
							if (style.fontSize != null) {
								fontSize = Integer.parseInt(style.fontSize);
							}
						}
						
						// A declared width is recorded before measuring, so it already limits this
						// cell's wrapping. Earlier series only saw widths declared up to their own
						// turn.
						if (value.width != null) {
							int columnWidth = Integer.parseInt(value.width);
							Integer fixedWidth = fixedColumnWidths.get(x);
							if (fixedWidth == null || columnWidth > fixedWidth) {
								fixedColumnWidths.put(x, columnWidth);
							}
						}

						Integer fixedWidth = fixedColumnWidths.get(x);
						int availableWidth = 0;
						// With a fixed width, the text area is that width minus both paddings and
						// any icons, e.g. width 100 with padding 2 and 2 and a drilldown leaves 96
						// minus DRILLDOWN_ICON_WIDTH.
						if (fixedWidth != null) {
							availableWidth = fixedWidth - (paddingLeft + paddingRight);
							if (value.drilldown) {
								availableWidth -= Constants.DRILLDOWN_ICON_WIDTH;
							}
							if (value.linkicon != null) {
								availableWidth -= Constants.LINK_ICON_WIDTH;
							}
						}
						
						TextSizeDetector detector = new TextSizeDetector(valueText, font, fontSize, true, value.rotate, availableWidth); 
						int lines = detector.getLines();
						// Height is line height times lines plus one pixel between each pair of
						// lines, e.g. three lines of 14 give 44.
						valueHeight = detector.getHeight() * lines;
						valueHeight += lines - 1;
						valueWidth = Math.max(valueWidth, detector.getNeededWidth());

						valueWidth += (paddingLeft + paddingRight + Constants.DEFAULT_HORIZONTAL_MARGIN);
						valueHeight += (paddingTop + paddingBottom + Constants.DEFAULT_VERTICAL_MARGIN);						

						// write down, if the style has drilldown or linkicons
						if (value.rotate) {
							if (value.drilldown) {
								valueHeight += Constants.DRILLDOWN_ICON_HEIGHT;
								valueWidth = Math.max(valueWidth, Constants.DRILLDOWN_ICON_WIDTH + (paddingLeft + paddingRight));
							}
							if (value.linkicon != null) {
								valueHeight += Constants.LINK_ICON_HEIGHT;
							}								
						} else {
							if (value.drilldown) {
								valueWidth += Constants.DRILLDOWN_ICON_WIDTH;
								valueHeight = Math.max(valueHeight, Constants.DRILLDOWN_ICON_HEIGHT + (paddingTop + paddingBottom));
							}							
							if (value.linkicon != null) { 
								valueWidth += Constants.LINK_ICON_WIDTH;
							}
						}						
					}

					// evaluating spans
					int colspan = 1;
					// A spanned cell takes the colspan of the nearest earlier value in the same
					// series that has one, otherwise 1.
					if (value.spanned) {
						// find parent to read colspan
						for (int xx = x - 1; xx >= 0; xx--) {
							ValueType parent = series.values.get(xx);
							if (parent.colspan != null) {
								colspan = Integer.parseInt(parent.colspan);
								break;
							}
						}
					}
					else if (value.colspan != null) {
						colspan = Integer.parseInt(value.colspan);
					}

					// dividing with all spans
					valueWidth /= colspan;
					Integer lastWidth = autoColumnWidths.get(x);
					if (lastWidth != null) {
						// take the largest width
						valueWidth = Math.max(valueWidth, lastWidth);
					}
					autoColumnWidths.put(x, valueWidth);

				} // end of content

				// An explicit height overrides the measured one, even for a cell without content.
				if (value.height != null) {
					valueHeight = Integer.parseInt(value.height);
				}

				// evaluating spans
				int rowspan = 1;
				// A spanned cell takes the rowspan from the nearest earlier series with one at the
				// same index, e.g. 60 with rowspan 2 gives 30 per series.
				if (value.spanned) {
					// find parent to read rowspan
					for (int yy = y - 1; yy >= 0; yy--) {
						SeriesType ps = result.series.get(yy);
						ValueType parent = ps.values.get(x);
						
						if (parent.rowspan != null) {
							rowspan = Integer.parseInt(parent.rowspan);
							break;
						}
					}
				}
				else if (value.rowspan != null) {
					rowspan = Integer.parseInt(value.rowspan);
				}

				// dividing with all spans
				valueHeight /= rowspan;
				seriesHeight = Math.max(seriesHeight, valueHeight);
			}

			// A series with no visible value is marked hidden and keeps its old height, which
			// still counts in the table height below.
			if (!seriesVisible) {
				series.hidden = true;
			} else {
				if (seriesHeight >= 0) {
					series.height = seriesHeight;
				}
			}
			
			y++;
		} // Reihen-Schleife

		// write the values into the column information

		SeriesType summaryRow = result.series.get(0);
		result.columnInfos = new ArrayList<ColumnInfoType>();
		for (int n = 0; n < summaryRow.getValues().size(); n++) {

			ColumnInfoType colinf = new ColumnInfoType();
			result.getColumnInfos().add(colinf);

			if (!ResultHelper.isColumnHidden(result, n, 0)) {
				Integer width = fixedColumnWidths.get(n);
				Integer width2 = autoColumnWidths.get(n);
				// With fixedColWidths a declared width wins outright; otherwise the larger of
				// declared and measured wins. A visible column with neither keeps the default
				// width of a new ColumnInfoType.
				if (width != null && result.fixedColWidths) {
					colinf.width = width;
				}
				else if (width != null && width2 != null) {
					colinf.width = Math.max(width, width2);
				}
				else if (width != null) {
					colinf.width = width;
				}
				else if (width2 != null) {
					colinf.width = width2;
				}
				colinf.hidden = false;				
			}
			else {
				colinf.width = 0;
				colinf.hidden = true;
			}
		}

		// calculating the size of the table
		int width = 0;
		for (ColumnInfoType col : result.getColumnInfos()) {
			if (!col.hidden) {
				width += col.width;
			}
		}
		result.width = width;

		int height = 0;
		for (SeriesType series : result.series) {
			height += series.height;
		}
		result.height = height;
	}

	/**
	 * Case-insensitive check for ".jpg", ".gif" and ".png" only; other endings such as ".jpeg"
	 * count as text.
	 */
	public static boolean isImage(String value) {
		if (value == null)
			return false;
		value = value.toLowerCase();
		
		if (value.endsWith(".jpg"))
			return true;
		
		if (value.endsWith(".gif"))
			return true;
		
		if (value.endsWith(".png"))
			return true;
		
		return false;		
	}
}
