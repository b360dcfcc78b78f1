/*
 * Turns one query definition into a result table of header and body cells. preprocess narrows the
 * processor's filter with the query filter and optionally derives a subcube. It registers the
 * coordinates that query, header and body expressions will need with the matrix, and builds the
 * CellMatrix. process reuses that cell matrix, or builds it if it is still null, then calls
 * buildResult. buildResult calls processCell for values and processCellAttributes for styles,
 * reporting each cell position through the matrix's MatrixData user object. Fields cells and
 * subCube carry state from preprocess to process. The static color settings are shared by all
 * instances.
 */
package de.dorlevex.queryprocessor.processors;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.ProgressController;
import de.dorlevex.queryprocessor.QueryProcessor;
import de.dorlevex.queryprocessor.cell.CellGenerator;
import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.queryprocessor.cell.CompiledHeader;
import de.dorlevex.queryprocessor.cell.ExpandedHeader;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.FormatHelper;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one query's cell matrix and subcube between the preprocess and process calls, so the same
 * instance should receive both for the prepared data to be reused.
 */
public class QueryProcessorImpl extends BasicProcessor implements QueryProcessor {
	/**
	 * Groups header positions along one axis whose filters produce the same generateKey text; keys
	 * is the union of their filter keys, and priority and header come from the first position of
	 * the first run with that key.
	 */
	private class ToDoInfo {
		final int priority;
		final CompiledHeader header;
		final Set<Key> keys = new HashSet<Key>();
		final Set<Integer> positions = new HashSet<Integer>();
		public ToDoInfo(int priority, CompiledHeader header) {
			super();
			this.priority = priority;
			this.header = header;
		}
	}
	
	/**
	 * Uses US symbols, no grouping and up to twenty fraction digits, so raw text does not depend
	 * on the session locale: 1500L gives "1500" and 2.5 gives "2.5". DecimalFormat instances are
	 * not thread-safe, which is why processCell synchronizes on this shared static.
	 */
	private static NumberFormat rawFormat = new DecimalFormat("0.####################",
			new DecimalFormatSymbols(Locale.US));
	private MultiplequeryType multipleQuery;
	private QueryType query;
	private int index;
	/**
	 * Built in preprocess, or on demand in process; stays null when CellGenerator returns null, in
	 * which case process returns null.
	 */
	private CellMatrix cells;
	private StyleFactory styleFactory;
	/**
	 * Set only by preprocess when the query has a subcube expression; otherwise null when handed
	 * to CellGenerator and to the fixed-columns, fixed-rows and fixed-column-widths evaluations.
	 */
	private Filter subCube;
	/**
	 * Static defaults used by every instance for negative numbers and assertion markers; a null
	 * default puts a null entry into the style map for that property.
	 */
	private static String negativeBackground=null;
	private static String negativeForeground="#ff0000";
	private static String exceptionBackgroundRed="#ff4444";
	private static String exceptionForegroundRed="#ffffff";
	private static String exceptionBackgroundYellow="#ffff88";
	private static String exceptionForegroundYellow=null;
	private static String exceptionBackgroundGreen="#44ff44";
	private static String exceptionForegroundGreen=null;
	
	/**
	 * The index is read from the controller's queryIndex counter and then incremented, so
	 * processors sharing one controller get consecutive indexes, starting at the counter's current
	 * value.
	 */
	public QueryProcessorImpl(IOlapProcess process, String path, Model model,
			Filter filter, MultiplequeryType multipleQuery, QueryType query,
			ProgressController progressController, StyleFactory styleFactory) throws IOlapException {
		super(process, model, filter, createProgressController(progressController));
		this.multipleQuery = multipleQuery;
		this.query = query;
		index = getProgressController().queryIndex++;
		if(styleFactory==null) {
			this.styleFactory = new StyleFactory();
		} else {
			this.styleFactory = styleFactory;
		}
	}
	
	/**
	 * Static, so it changes the colors for every processor created or run afterwards; note that
	 * the negative colors come first in the parameter list.
	 */
	public static void setExceptionColors(String negativeBg, String negativeFg, String bgRed, String fgRed, String bgYellow, String fgYellow, String bgGreen, String fgGreen) {
		exceptionBackgroundRed = bgRed;
		exceptionForegroundRed = fgRed;
		exceptionBackgroundYellow = bgYellow;
		exceptionForegroundYellow = fgYellow;
		exceptionBackgroundGreen = bgGreen;
		exceptionForegroundGreen = fgGreen;
		
		negativeBackground = negativeBg;
		negativeForeground = negativeFg;
	}
	
	/**
	 * Static because it is evaluated inside the super(...) call, before the instance exists; a
	 * null argument gets a fresh controller, which then starts its own query index counter.
	 */
	private static ProgressController createProgressController(ProgressController progressController) {
		if(progressController!=null) {
			return progressController;
		}
		return new ProgressController();
	}
	
	/**
	 * Returns null when no cell matrix can be built or buildResult finds nothing to show.
	 * Otherwise it decorates the result with highlight color, session locale, frozen rows/columns
	 * and the style nodes collected while building the cells.
	 */
	public ResultType process(Matrix matrix) throws IOlapException {
		long time1 = System.currentTimeMillis();
		Log.push(Log.debug("Processing subquery"));
		try {
			// Covers the case where preprocess was not called; the cells are then built with
			// whatever subCube currently holds, which is null without preprocess.
			if(cells==null) {
				CellGenerator cellGenerator = new CellGenerator(model, getProcess());
				cells = cellGenerator.createCellMatrix(index, query, filter, matrix, subCube);
			}
			if(cells==null) {
				return null;
			}
			addStep();
	
			int maxResultSize = model.getMaxResultSize();
	
			// Lines must be expanded before the suppression flags and result building, since
			// buildResult reads the final width and height.
			cells.expandLines(matrix, maxResultSize);
	
			boolean supressRows = ExpressionHelper.evalSecureBoolean(getProcess(),
					query.getSupressrows(), "supressrows", matrix, filter, false);
			boolean supressCols = ExpressionHelper.evalSecureBoolean(getProcess(),
					query.getSupresscols(), "supresscols", matrix, filter, false);
			boolean spanHeaders = ExpressionHelper.evalSecureBoolean(getProcess(),
					query.getSpanHeaders(), "span-headers", matrix, filter, true);
			boolean spanBody = ExpressionHelper.evalSecureBoolean(getProcess(),
					query.getSpanBody(), "span-body", matrix, filter, false);
	
			ResultType result = buildResult(cells, matrix, supressRows, supressCols,
					spanHeaders, spanBody, query.getX().size() > 0, query.getY().size() > 0);
			if(result!=null) {
				result.highlightColor = ExpressionHelper.evalSecureString(getProcess(),
						query.getHighlightColor(), "Error in property highlight-color", matrix, filter, "#ff8");
				result.locale = getProcess().getSession().getLocale().toString();
	
				// Default freezing uses the corner size, but only when both header axes exist; for
				// example a corner of width 2 and height 0 becomes 0 by 0.
				int fixedColumns = result.cornerWidth;
				int fixedRows = result.cornerHeight;
				if(fixedColumns==0||fixedRows==0) {
					fixedColumns = 0;
					fixedRows = 0;
				}
				// An explicit fixed-columns value overrides the default and is clamped to the
				// visible column count: with valueCount 6, "10" becomes 6 and "-3" becomes 0.
				// Integer.parseInt is applied to whatever text the evaluation returns.
				if(query.getFixedColumns()!=null) {
					String sFixedColumns = ExpressionHelper.evalSecureInt(getProcess(), query.getFixedColumns(),"fixed-columns", matrix, subCube);
					if(sFixedColumns!=null) {
						fixedColumns = Integer.parseInt(sFixedColumns);
						fixedColumns = Math.min(fixedColumns, result.valueCount);
						fixedColumns = Math.max(fixedColumns, 0);
					}
				}
				
				// Clamped against seriesCount, which by now excludes suppressed rows, so the
				// frozen row count never exceeds the rows actually present.
				if(query.getFixedRows()!=null) {
					String sFixedRows = ExpressionHelper.evalSecureInt(getProcess(), query.getFixedRows(),"fixed-rows", matrix, subCube);
					if(sFixedRows!=null) {
						fixedRows = Integer.parseInt(sFixedRows);
						fixedRows = Math.min(fixedRows, result.seriesCount);
						fixedRows = Math.max(fixedRows, 0);
					}							
				}
								
				result.fixedColumns = fixedColumns;
				result.fixedRows = fixedRows;
				result.fixedColWidths = ExpressionHelper.evalSecureBoolean(getProcess(), query.getFixedColumnWidths(),"fixed-column-widths", matrix, subCube, false);
				
				// Must run after buildResult, because processCellAttributes registers the styles
				// with styleFactory while the cells are filled.
				result.styles = styleFactory.createStyleNodes();
			}
			long time = System.currentTimeMillis()-time1;
			addStep();
			Log.debug("Block-result created ( "+(time/1000.0)+"s )");
			return result;
		} finally {
			Log.pop();
		}
	}
	
	/**
	 * Fills header rows first, then body rows (dropping empty ones when requested), then removes
	 * empty columns, and finally hides the corner, strips invisible rows and columns, and computes
	 * spans. Returns null on a zero-height matrix or when both axes exist but no value cells
	 * remain.
	 */
	private ResultType buildResult(CellMatrix cells, Matrix matrix,
			boolean supressRows, boolean supressColumns, boolean spanHeaders,
			boolean spanBody, boolean hasX, boolean hasY) throws IOlapException {
		if(cells==null) {
			return null;
		}
		Log.push(Log.debug("Building result"));
		try {
			long start = System.currentTimeMillis();
			
			int maxResultSize = model.getMaxResultSize();
	
			int width = cells.getWidth();
			int height = cells.getHeight();
	
			if(height==0) {
				return null;
			}
	
			int xHeaderDepth;
			int yHeaderDepth;
			// An axis that the query does not define contributes no header depth, even if the cell
			// matrix reports one.
			xHeaderDepth = hasX ? cells.getXHeaderSize() : 0;
			yHeaderDepth = hasY ? cells.getYHeaderSize() : 0;
	
			
			final MatrixData matrixData = (MatrixData) matrix.getUserObject();
	
			// The cells are only published to MatrixData when the matrix has both width and
			// height; sum positions are cleared either way so values from an earlier run are not
			// reused.
			if(height>0&&width>0) {
			matrixData.setCells(cells);
			}
	
			matrixData.clearSumPositions();
	
			// Sorting happens before filling, so screen row numbers and suppression follow the
			// sorted order.
			cells.sort(matrix);
	
			Log.debug("Filling result cells");
			ResultType result = new ResultType();
			result.cornerWidth = yHeaderDepth;
			result.cornerHeight = xHeaderDepth;
			result.seriesCount = height;
			result.valueCount = width;
			// Per-column suppression flag: leading y-header columns are never suppressed, and the
			// others start at supressColumns and are ANDed with emptiness in each kept and dropped
			// body row.
			boolean[] supressColumn = new boolean[width];
			for(int x=0;x<yHeaderDepth;x++) {
				supressColumn[x] = false; // do not allow supression of leading header column
			}
			for(int x=yHeaderDepth;x<width;x++) {
				supressColumn[x] = supressColumns;
			}
			int screenY = 0;
	
			// process x-headers
			boolean[] bottomBorders = new boolean[width];
			for(int y=0;y<xHeaderDepth;y++) {
				checkInterrupt();
				boolean[] nextBottomBorders = new boolean[width];
				SeriesType series = new SeriesType();
				result.series.add(series);
				series.header = true;
				boolean[] rightBorders = new boolean[width];
				for(int x=0;x<width;x++) {
					// Within this loop y is always less than xHeaderDepth, so the flag is true
					// exactly for columns past the y-header corner and false for corner cells.
					boolean header = y>=xHeaderDepth||x>=yHeaderDepth;
					ValueType value = processCell(cells, x, y, screenY, header, matrix);
					processCellAttributes(value, cells, x, y, screenY, matrix, rightBorders, bottomBorders, nextBottomBorders);
					series.getValues().add(value);
				}
				screenY++;
				bottomBorders = nextBottomBorders;
			}
	
			// process body
			for(int y=xHeaderDepth;y<height;y++) {
				checkInterrupt();
				SeriesType series = new SeriesType();
				
				boolean supressRow = supressRows;
				for(int x=yHeaderDepth;x<width;x++) {
					ValueType value = processCell(cells, x, y, screenY, false, matrix);
					series.getValues().add(value);
					// Example: with supressRows true, a row whose raw values are null and "5" ends
					// with supressRow false and is kept.
					supressRow &= value.raw==null; // is null -> still supress row
					supressColumn[x] &= value.raw==null; // is null -> still supress column
				}	
				if(!supressRow) {
					result.series.add(series);
					// The size limit counts header rows too, since result.series already contains
					// them.
					if(result.series.size()>maxResultSize) {
						throw new IOlapError("Table has too many rows (>"+maxResultSize+")");
					}
					// Header cells are inserted at index 0 from the rightmost header column down,
					// leaving them in order 0..yHeaderDepth-1 ahead of the data values.
					for(int x=yHeaderDepth-1;x>=0;x--) {
						ValueType value = processCell(cells, x, y, screenY, true, matrix);
						series.getValues().add(0,value);
					}
					boolean[] rightBorders = new boolean[width];
					boolean[] nextBottomBorders = new boolean[width];
					// Attributes are computed only for kept rows, and screenY counts only kept
					// rows, so border state and the screen position reported to MatrixData follow
					// the displayed table.
					for(int x=0;x<width;x++) {
						ValueType value = series.getValues().get(x);
						processCellAttributes(value, cells, x, y, screenY, matrix, rightBorders, bottomBorders, nextBottomBorders);
					}
					screenY++;
					bottomBorders = nextBottomBorders;
				}else{
					// seriesCount starts at the full height and loses one per dropped row.
					result.seriesCount--;
				}
			}
			
			
			if(supressColumns) {
				Log.debug("Supressing columns");
				checkInterrupt();
				// Walks columns from right to left so removing column x from every series does not
				// shift the indexes of columns still to be checked.
				for(int x=supressColumn.length;--x>=0;) {
					if(supressColumn[x]) {
						result.valueCount--;
						if(x<yHeaderDepth) {
							yHeaderDepth = Math.max(yHeaderDepth--,0);
						}
						for(SeriesType series:result.series) {
							series.getValues().remove(x);
						}			
					}
				}
			}
			
			checkInterrupt();
			// True when nothing beyond the header columns or header rows remains, for example
			// valueCount 2 with yHeaderDepth 2. With both axes the result is discarded; with only
			// a y-axis the rows are kept but no longer marked as headers.
			if(result.valueCount<=yHeaderDepth||result.seriesCount<=xHeaderDepth) {
				if(hasX&&hasY) {
					Log.debug("No values left (result will disappear)");
					return null;
				} else if(hasY&&!hasX) {
					for(SeriesType series:result.series) {
						series.header = false;
					}
				}
			}
			
			checkInterrupt();
			if(result.series.size()>0) {
				ResultHelper.hideCorner(result, xHeaderDepth, yHeaderDepth);
				// Invisible rows and columns are removed only for a multiple query without an
				// external transformator; the header depths are then reread because removal can
				// shrink the corner before spans are calculated.
				if(multipleQuery!=null&&multipleQuery.getExternalTransformator()==null) {
					ResultHelper.removeInvisibleRows(result);
					ResultHelper.removeInvisibleColumns(result);
					xHeaderDepth = result.cornerHeight;
					yHeaderDepth = result.cornerWidth;
				}
				ResultHelper.calcSpans(result, xHeaderDepth, yHeaderDepth, spanHeaders, spanBody);
			}
			long duration = System.currentTimeMillis()-start;
			Log.debug("Result build ( "+(duration/1000.0)+"s )");
			return result;
		} finally {
			Log.pop();
		}
	}
	
	
	/**
	 * Reports the cell position to MatrixData for the duration of the lookup; popXY in finally
	 * restores the previous position even when evaluation throws. Numbers get locale-free raw
	 * text, and other values become text with newlines escaped as backslash-n. The display text
	 * comes from the format attribute, or else from the fact key's first non-null "__format"
	 * attribute.
	 */
	private ValueType processCell(CellMatrix cells, int x, int y,
			int screenY, boolean heasder, Matrix matrix) throws IOlapException {
		final MatrixData matrixData = (MatrixData) matrix.getUserObject();	
		matrixData.setXY(x,y,screenY);
		try {
			Filter filter = cells.getFilter(x,y);
			ValueType value = new ValueType();
			Object cellValue = cells.getValue(matrix, filter,x,y);
			if(cellValue!=null) {
				if(cellValue instanceof Number) {
					synchronized(rawFormat) {
						value.raw = rawFormat.format(cellValue);
					}
				} else {
					String textValue = cellValue.toString();
					// The escaped text also replaces cellValue, so formatting and type detection
					// below see the string rather than the original object.
					textValue = StringHelper.replace(textValue,"\n","\\n");
					cellValue = textValue;					
					value.raw = textValue;
				}
				String format = cells.getAttribute(CompiledHeader.ATTRIBUTE_FORMAT,matrix,x,y, filter);
				if(format==null) {
					Key fact = filter.getKey(model.getFactDimension());
					if(fact!=null) {
						Iterator<Object> f = fact.getAttributes("__format");
						while(f.hasNext()) {
							Object nextFormat =  f.next();
							if(nextFormat!=null) {
								format = nextFormat.toString();
								break;
							}
						}
					}
				}
				String display = FormatHelper.format(getProcess().getSession().getLocale(), format, cellValue);
				// display is only set when formatting changes the text; for example a format
				// producing "1,500" for raw "1500" sets it, while an identical result leaves
				// display null.
				if(display!=null&&!display.equals(value.raw)) {
					value.display = display;
				}
				
				// Long maps to int and any other Number to double.
				if(cellValue instanceof Long) {
					value.type = "int";
				} else if(cellValue instanceof Number) {
					value.type = "double";
				} else if(cellValue instanceof String) {
					value.type = "string";
				} else if(cellValue instanceof Boolean) {
					value.type = "boolean";
				} else if(cellValue instanceof Date) {
					value.type = "date";
				}
			}
	
			return value;
		} finally {
			matrixData.popXY();		
		}		
	}

	/**
	 * Adds visibility, header metadata, style, link and size attributes to a filled value.
	 * rightBorders belongs to the current row and bottomBorders to the previous displayed row; the
	 * bottom borders this row draws are recorded in nextBottomBorders, which the caller passes on
	 * to the next row. Hidden cells return before any style is created.
	 */
	private void processCellAttributes(ValueType value, CellMatrix cells, int x, int y, int screenY, Matrix matrix, boolean[] rightBorders, boolean[] bottomBorders, boolean[] nextBottomBorders) throws IOlapException {
		final MatrixData matrixData = (MatrixData) matrix.getUserObject();	
		matrixData.setXY(x,y,screenY);
		try {
			Filter cellFilter = cells.getFilter(x,y);
			String visible = cells.getAttribute(CompiledHeader.ATTRIBUTE_VISIBLE, matrix,x,y, cellFilter);
			if(visible!=null&&visible.equalsIgnoreCase("false")) {
				value.hidden = true;
			}
			// Header and corner cells get id, drilldown, rotation and span data; spans are only
			// emitted when greater than 1, and a cell covered by another's span is marked hidden
			// and spanned.
			if(cells.isHeader(x,y)||cells.isCorner(x,y)) {
				value.header = true;
				value.corner = cells.isCorner(x, y);
				value.id = cells.getId(x,y);
				value.drilldown = cells.hasDrilldown(x,y);
				if(value.drilldown) {
					value.drilldownOptions = cells.hasDrilldownOptions(x,y);
				}
				String rotate = cells.getAttribute(CompiledHeader.ATTRIBUTE_ROTATE, matrix,x,y,cellFilter);
				if(rotate!=null) {
					if(rotate.equalsIgnoreCase("true")) {
						value.rotate = true;
					}
				}
				if(cells.isHeader(x,y)) {
					int colspan = cells.getColSpan(x,y);
					if(colspan>1) {
						value.colspan = Integer.toString(colspan);
					}
					int rowspan = cells.getRowSpan(x,y);
					if(rowspan>1) {
						value.rowspan = Integer.toString(rowspan);
					}				
				}
				if(!cells.isVisible(x,y)) {
					value.hidden = true;
					value.spanned = true;
				}
			}
			if(value.hidden) {
				return;
			}
			value.inputid = cells.getAttribute(CompiledHeader.ATTRIBUTE_ENABLEINPUT, matrix, x, y, cellFilter);
			value.assertion = cells.getAttribute(CompiledHeader.ATTRIBUTE_ASSERTION, matrix, x, y, cellFilter);
		
			TreeMap<String, String> style = new TreeMap<String, String>();
			style.put("align",cells.getAttribute(CompiledHeader.ATTRIBUTE_ALIGN, matrix, x, y, cellFilter));
			style.put("valign",cells.getAttribute(CompiledHeader.ATTRIBUTE_VALIGN, matrix, x, y, cellFilter));
			style.put("color", cells.getAttribute(CompiledHeader.ATTRIBUTE_COLOR, matrix, x, y, cellFilter));
			style.put("background", cells.getAttribute(CompiledHeader.ATTRIBUTE_BACKGROUND, matrix, x, y, cellFilter));
			style.put("font", cells.getAttribute(CompiledHeader.ATTRIBUTE_FONT, matrix, x, y, cellFilter));
			style.put("size", cells.getAttribute(CompiledHeader.ATTRIBUTE_SIZE, matrix, x, y, cellFilter));
			style.put("weight", cells.getAttribute(CompiledHeader.ATTRIBUTE_WEIGHT, matrix, x, y, cellFilter));
		
			// A left border is requested only if the cell to the left did not already draw a right
			// border; for example a right border on column 3 suppresses the left border of column
			// 4.
			if(x==0||!rightBorders[x-1]) {
				style.put("leftborder", cells.getAttribute(CompiledHeader.ATTRIBUTE_LEFTBORDERCOLOR, matrix, x, y, cellFilter));
			}
			
			String rightBorder = cells.getAttribute(CompiledHeader.ATTRIBUTE_RIGHTBORDERCOLOR, matrix, x, y, cellFilter);
			style.put("rightborder", rightBorder);
			rightBorders[x] = rightBorder!=null;
			// The same rule vertically: the top border is skipped when the previous displayed row
			// drew a bottom border in this column.
			if(y==0||!bottomBorders[x]) {
				style.put("topborder", cells.getAttribute(CompiledHeader.ATTRIBUTE_TOPBORDERCOLOR, matrix, x, y, cellFilter));
			}
			String bottomBorder = cells.getAttribute(CompiledHeader.ATTRIBUTE_BOTTOMBORDERCOLOR, matrix, x, y, cellFilter);
			style.put("bottomborder", bottomBorder);
			nextBottomBorders[x] = bottomBorder!=null;
		
			style.put("leftpadding", cells.getAttribute(CompiledHeader.ATTRIBUTE_LEFTPADDING, matrix, x, y, cellFilter));
			style.put("rightpadding", cells.getAttribute(CompiledHeader.ATTRIBUTE_RIGHTPADDING, matrix, x, y, cellFilter));
			style.put("toppadding", cells.getAttribute(CompiledHeader.ATTRIBUTE_TOPPADDING, matrix, x, y, cellFilter));
			style.put("bottompadding", cells.getAttribute(CompiledHeader.ATTRIBUTE_BOTTOMPADDING, matrix, x, y, cellFilter));
		
			// Negative numbers get the negative colors only where no explicit color or background
			// was set; a raw value that fails to parse simply leaves the style unchanged.
			if(value.raw!=null&&("int".equals(value.type)||"double".equals(value.type))) {
				try {
					double dvalue = Double.parseDouble(value.raw);
					if(dvalue<0) {
						if(style.get("color")==null) {
							style.put("color", negativeForeground);
						}
						if(style.get("background")==null) {
							style.put("background", negativeBackground);
						}
					}
				} catch(Throwable e) {
					// skip
				}
			}
			
			// Assertion "--" selects the red pair, "-" the yellow pair and "++" the green pair;
			// explicit color and background win, and any other assertion text adds no colors.
			if(value.assertion!=null) {
				if(style.get("background")==null) {
					if(value.assertion.equals("--")) {
						style.put("background", exceptionBackgroundRed);
					} else if(value.assertion.equals("-")) {
						style.put("background", exceptionBackgroundYellow);
					} else if(value.assertion.equals("++")) {
						style.put("background", exceptionBackgroundGreen);
					}
				}
				if(style.get("color")==null) {
					if(value.assertion.equals("--")) {
						style.put("color", exceptionForegroundRed);
					} else if(value.assertion.equals("-")) {
						style.put("color", exceptionForegroundYellow);
					} else if(value.assertion.equals("++")) {
						style.put("color", exceptionForegroundGreen);
					}
				}
			}
			
			// The style map is reduced to a style name via styleFactory; the collected style
			// definitions are emitted later in process through createStyleNodes.
			String styleName = styleFactory.createStyle(style);
		
			value.style = styleName;
		
			value.link = cells.getAttribute(CompiledHeader.ATTRIBUTE_LINK, matrix, x, y, cellFilter);
			// Link parameters, icon and target are only looked up when a link exists, while the
			// link name is read for every visible cell.
			if(value.link!=null) {
				value.linkparameters = cells.getAttribute(CompiledHeader.ATTRIBUTE_LINKPARAMETERS, matrix, x, y, cellFilter);
				value.linkicon = cells.getAttribute(CompiledHeader.ATTRIBUTE_LINKICON, matrix, x, y, cellFilter);
				value.linktarget = cells.getAttribute(CompiledHeader.ATTRIBUTE_LINKTARGET, matrix, x, y, cellFilter);
			}
			value.linkname = cells.getAttribute(CompiledHeader.ATTRIBUTE_LINKNAME, matrix, x, y, cellFilter);
			value.width = cells.getAttribute(CompiledHeader.ATTRIBUTE_WIDTH, matrix, x, y, cellFilter);
			value.height = cells.getAttribute(CompiledHeader.ATTRIBUTE_HEIGHT, matrix, x, y, cellFilter);
			value.imageWidth = cells.getAttribute(CompiledHeader.ATTRIBUTE_IMAGEWIDTH, matrix, x, y, cellFilter);
			value.imageHeight = cells.getAttribute(CompiledHeader.ATTRIBUTE_IMAGEHEIGHT, matrix, x, y, cellFilter);
		} finally {
			matrixData.popXY();		
		}
	}
	


	@Override
	public void preprocess(Matrix matrix) throws IOlapException {
		boolean trace = Log.isTrace();
		Log.push(Log.debug("Preprocessing subquery"));
		try {
			extendFilterFromExpression(getProcess(), matrix, this.filter, query.getFilter());

			matrix.addToDoCoordinate(getProcess(), query.getCorneralign(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerbackground(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerbottomcolor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornercolor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerfont(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerfontsize(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerfontweight(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerleftcolor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornerrightcolor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornertext(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornertopcolor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getCornervalign(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getHighlightColor(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getFixedColumns(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getFixedRows(), this.filter);
			matrix.addToDoCoordinate(getProcess(), query.getFixedColumnWidths(), this.filter);					
			matrix.addToDoCoordinate(getProcess(), query.getHighlightColor(), this.filter);					
			matrix.addToDoCoordinate(getProcess(), query.getSpanBody(), this.filter);					
			matrix.addToDoCoordinate(getProcess(), query.getSupresscols(), this.filter);					
			matrix.addToDoCoordinate(getProcess(), query.getSupressrows(), this.filter);					
			
			// The subcube starts as a copy of the already narrowed filter, so extending it leaves
			// this.filter unchanged.
			if(query.getSubcube()!=null) {
				Log.push(Log.debug("Calculating subcube"));
				try {
					subCube = filter.getCopy();
					extendFilterFromExpression(getProcess(), matrix, subCube, query.getSubcube());
					if(trace) {
						Log.trace("Setting query-subcube to "+subCube);
					}
				} finally {
					Log.pop();
				}
			}
	
			Log.push(Log.debug("Creating cell-matrix"));
			try {
				long start = System.currentTimeMillis();
				CellGenerator cellGenerator = new CellGenerator(model, getProcess());
				cells = cellGenerator.createCellMatrix(index, query, filter, matrix, this.subCube);
				int count = cells==null?0:(cells.getHeight()*cells.getWidth());
				long duration = System.currentTimeMillis()-start;
				Log.debug("Cell-matrix created ( "+count+" cells, "+(duration/1000.0)+"s )");
			} finally {
				Log.pop();
			}
			
			// Registers coordinates for the x-header band (top rows, right of the corner), the
			// y-header band (left columns, below the corner) and then the body; corner cells are
			// not visited.
			if(cells!=null) {
				if(cells.getWidth()>0 && cells.getHeight()>0) {
				final MatrixData matrixData = (MatrixData) matrix.getUserObject();	
				matrixData.setCells(cells);
				}
				int count = 0;
				long start = System.currentTimeMillis();
				Log.push(Log.debug("Creating cell-TODO-list"));
				try {
					for(int y=0;y<cells.getXHeaderSize();y++) {
						for(int x=cells.getYHeaderSize();x<cells.getWidth();x++) {
							count += createHeaderToDoList(matrix,x, y);
						}
					}
					
					for(int y=cells.getXHeaderSize();y<cells.getHeight();y++) {
						for(int x=0;x<cells.getYHeaderSize();x++) {
							count += createHeaderToDoList(matrix,x,y);
						}
					}
	
					count += addBodyToDoList(query, matrix, cells.getYHeaderSize(), cells.getWidth(), cells.getXHeaderSize(), cells.getHeight());
		
					long duration = System.currentTimeMillis()-start;
					addStep();
					Log.debug("TODO-list created ( "+count+" entries, "+(duration/1000.0)+"s )");
				} finally {
					Log.pop();
				}				
			}
		} finally {
			Log.pop();
		}
	}
	
	/**
	 * For the header at x,y, registers every non-null attribute expression with the matrix under
	 * that cell's filter and returns the number of coordinates added; a position without a header
	 * or compiled header adds 0.
	 */
	private int createHeaderToDoList(Matrix matrix, int x, int y) throws IOlapException {
		int count = 0;
		Filter cellFilter = cells.getFilter(x, y);
		ExpandedHeader headerWrapper = cells.getHeader(x,y);
		if(headerWrapper!=null) {
			CompiledHeader header = headerWrapper.getCompiledHeader();
			if(header!=null) {
				for(int n=0;n<CompiledHeader.COUNT_ATTRIBUTES;n++) {
					Expression e = header.getExpression(n);
					if(e!=null) {
						count += matrix.addToDoCoordinates(getProcess(), e, cellFilter);
					}
				}
			}
		} 
		return count;
	}
	
	/**
	 * An empty column or row range adds nothing; otherwise the matrix decides between the grouped
	 * filter approach and the per-cell approach.
	 */
	private int addBodyToDoList(QueryType query, Matrix matrix, int minX, int maxX, int minY, int maxY) throws IOlapException {
		if(minX>=maxX) {
			return 0;
		}
		if(minY>=maxY) {
			return 0;
		}
		if(matrix.isFastToDoList()) {
		return addFilterBodyToDoList(matrix, minX, maxX, minY, maxY);
		}
		return addCellBodyToDoList(matrix, minX, maxX, minY, maxY);
	}
		
			/**
			 * Visits every body cell and builds its full filter from a copy of the basic filter
			 * plus the x and y filters. It registers cube-accessing expressions from slots 32 to
			 * 63 of the two headers and, when neither header has a value expression, the cell
			 * filter itself. The screen row passed to setXY equals y, since no rows have been
			 * suppressed yet.
			 */
			private int addCellBodyToDoList(Matrix matrix, int minX, int maxX, int minY, int maxY) throws IOlapException {
				boolean trace = Log.isTrace();
				final MatrixData matrixData = (MatrixData) matrix.getUserObject();
		int count = 0;	
		for(int y=minY;y<maxY;y++) {
			CompiledHeader yHeader = cells.getYHeader(y);
			Filter yFilter = cells.getYFilter(y);
			int yPriority = cells.getYPriority(y);
			boolean hasYValueExpression = yHeader!=null&&yHeader.getExpression(CompiledHeader.CELL_ATTRIBUTE_VALUE)!=null;
			for(int x=minX;x<maxX;x++) {
				matrixData.setXY(x,y,y);
				CompiledHeader xHeader = cells.getXHeader(x);
				Filter xFilter = cells.getXFilter(x);
				int xPriority = cells.getXPriority(x);
				boolean hasXValueExpression = xHeader!=null&&xHeader.getExpression(CompiledHeader.CELL_ATTRIBUTE_VALUE)!=null;
				
				Filter fullFilter = cells.getBasicFilter().getCopy();
				CompiledHeader firstHeader;
				CompiledHeader secondHeader;
				// Keys from the higher-priority axis are applied last so they override the other
				// axis. For example, xPriority 2 and yPriority 1 applies the y keys first, then
				// the x keys; on equal priority the y keys win.
				if(xPriority>yPriority) {
					fullFilter.replaceKeys(yFilter.getKeys());
					fullFilter.replaceKeys(xFilter.getKeys());
					firstHeader = xHeader;
					secondHeader = yHeader;
				} else {
					fullFilter.replaceKeys(xFilter.getKeys());
					fullFilter.replaceKeys(yFilter.getKeys());
					firstHeader = yHeader;
					secondHeader = xHeader;
				}
				// fullFilter is result of basic-filter, x-filter and y-filter
				if(trace) {
					Log.push(Log.debug("Add "+fullFilter));
				}
				// For each slot the higher-priority header's expression is used, falling back to
				// the other header; an expression is only registered if it accesses the cube under
				// the full filter.
				for(int n=32;n<64;n++) {
					Expression e = null;
					if(firstHeader!=null) {
						e = firstHeader.getExpression(n);
					}
					if(e==null&&secondHeader!=null) {
						e = secondHeader.getExpression(n);
					}
					if(e!=null&&e.isAccessingCube(matrix.getProcess(), matrix, fullFilter)) {
						if(trace) {
							Log.push(Log.debug("Add "+e));
						}
						int c = matrix.addToDoCoordinates(matrix.getProcess(), e, fullFilter);
						count += c;
						if(trace) {
							Log.debug(c+" entries added");
							Log.pop();
						}
					}
				}
				if(!hasXValueExpression&&!hasYValueExpression) {
					if(trace) {
						Log.push(Log.debug("Add cell filter"));
					}
					int c = matrix.addToDoCoordinate(fullFilter);
					count += c;
					if(trace) {
						Log.debug(c+" entries added");
						Log.pop();
					}					
				}
				if(trace) {
					Log.pop();
				}
				matrixData.popXY();
			}
		}
		Log.debug(count+" entries added");
		return count;
	}
	
	/**
	 * Produces the same kinds of coordinates as addCellBodyToDoList but per group instead of per
	 * cell. Columns and rows are grouped by generateKey, and one combined filter is built for each
	 * x group and y group pair. For example, 10 columns in one group and 3 row groups give 3
	 * filters instead of 30.
	 */
	private int addFilterBodyToDoList(Matrix matrix, int minX, int maxX, int minY, int maxY) throws IOlapException {
		if(minX>=maxX) {
			return 0;
		}
		if(minY>=maxY) {
			return 0;
		}
		// Stands in for an axis without headers: priority 0, no header and no keys, so only the
		// other axis's groups shape the filters.
		ToDoInfo dummyInfo = new ToDoInfo(0, null);
		
		Map<String,ToDoInfo> xInfos = new HashMap<String, QueryProcessorImpl.ToDoInfo>();
		if(cells.getXHeaderSize() != 0) {
			Filter firstFilter = cells.getXFilter(minX);
			int firstPriority = cells.getXPriority(minX);
			CompiledHeader header = cells.getXHeader(minX);
			String sortKey = this.generateKey(firstFilter, firstPriority, header);
			Set<Key> keys = new HashSet<Key>();
			
			firstFilter.addTo(keys);
			Set<Integer> positions = new HashSet<Integer>();
			positions.add(minX);
			// Consecutive positions with the same key accumulate in keys and positions; when the
			// key changes, the run is flushed into the map. A later run with a key already seen is
			// merged into the existing group.
			for(int x=minX+1;x<maxX;x++) {
				Filter other = cells.getXFilter(x);
				int otherPriority = cells.getXPriority(x);
				CompiledHeader otherHeader = cells.getXHeader(x); 
				String otherSortKey = generateKey(other, otherPriority, otherHeader);
				if(!sortKey.equals(otherSortKey)) {
					ToDoInfo info = xInfos.get(sortKey);
					if(info==null) {
						info = new ToDoInfo(firstPriority, header);
						xInfos.put(sortKey, info);
					}
					info.keys.addAll(keys);
					info.positions.addAll(positions);
					keys = new HashSet<Key>();
					positions = new HashSet<Integer>();
					firstFilter = other;
					firstPriority = otherPriority;
					sortKey = otherSortKey;
					header = otherHeader;
				}
				other.addTo(keys);
				positions.add(x);
			}
			// Flushes the final run, which the loop itself never writes out.
			ToDoInfo info = xInfos.get(sortKey);
			if(info==null) {
				info = new ToDoInfo(firstPriority, header);
				xInfos.put(sortKey, info);
			}
			info.keys.addAll(keys);
			info.positions.addAll(positions);
		} else {
			xInfos.put("", dummyInfo);
		}

		Map<String,ToDoInfo> yInfos = new HashMap<String, QueryProcessorImpl.ToDoInfo>();
		if(cells.getYHeaderSize() != 0) {
			Filter firstFilter = cells.getYFilter(minY);
			int firstPriority = cells.getYPriority(minY);
			CompiledHeader header = cells.getYHeader(minY);
			String sortKey = generateKey(firstFilter, firstPriority, header);
			Set<Key> keys = new HashSet<Key>();
			firstFilter.addTo(keys);
			Set<Integer> positions = new HashSet<Integer>();
			positions.add(minY);
			for(int y=minY+1;y<maxY;y++) {
				Filter other = cells.getYFilter(y);
				int otherPriority = cells.getYPriority(y);
				CompiledHeader otherHeader = cells.getYHeader(y);
				String otherSortKey = generateKey(other, otherPriority, otherHeader);
				if(!sortKey.equals(otherSortKey)) {
					ToDoInfo info = yInfos.get(sortKey);
					if(info==null) {
						info = new ToDoInfo(firstPriority, header);
						yInfos.put(sortKey, info);
					}
					info.keys.addAll(keys);
					info.positions.addAll(positions);
					keys = new HashSet<Key>();
					positions = new HashSet<Integer>();
					header = otherHeader;
					firstFilter = other;
					firstPriority = otherPriority;
					sortKey = otherSortKey;
				}
				other.addTo(keys);
				positions.add(y);
			}
			ToDoInfo info = yInfos.get(sortKey);
			if(info==null) {
				info = new ToDoInfo(firstPriority, header);
				yInfos.put(sortKey, info);
			}
			info.keys.addAll(keys);
			info.positions.addAll(positions);
		} else {
			yInfos.put("", dummyInfo);
		}
		
		int count = 0;
		for(ToDoInfo x:xInfos.values()) {
			int xPriority = x.priority;
			for(ToDoInfo y:yInfos.values()) {
				int yPriority = y.priority;
				Filter fullFilter = cells.getBasicFilter().getCopy();
				CompiledHeader firstHeader;
				CompiledHeader secondHeader;
				if(xPriority>yPriority) {
					fullFilter.replaceKeys(y.keys);
					fullFilter.replaceKeys(x.keys);
					firstHeader = x.header;
					secondHeader = y.header;
				} else {
					fullFilter.replaceKeys(x.keys);
					fullFilter.replaceKeys(y.keys);
					firstHeader = y.header;
					secondHeader = x.header;
				}
				
				Log.push(Log.debug("Add "+fullFilter));
				// Same slot lookup as the per-cell variant, but logged unconditionally, with keys
				// from every position of each group merged into one filter.
				for(int n=32;n<64;n++) {
					Expression e = null;
					if(firstHeader!=null) {
						e = firstHeader.getExpression(n);
					}
					if(e==null&&secondHeader!=null) {
						e = secondHeader.getExpression(n);
					}
					if(e!=null&&e.isAccessingCube(matrix.getProcess(), matrix, fullFilter)) {
						Log.push(Log.debug("Add "+e));
						int c = 0;
						c = matrix.addToDoCoordinates(matrix.getProcess(), e, fullFilter);
						Log.debug(c+" entries added");
						count += c;
						Log.pop();
					}
				}
				boolean hasXValueExpression = x.header!=null&&x.header.getExpression(CompiledHeader.CELL_ATTRIBUTE_VALUE)!=null;
				boolean hasYValueExpression = y.header!=null&&y.header.getExpression(CompiledHeader.CELL_ATTRIBUTE_VALUE)!=null;
				if(!hasXValueExpression&&!hasYValueExpression) {
					Log.push(Log.debug("Add cell filter"));
					int c = matrix.addToDoCoordinate(fullFilter);
					Log.debug(c+" entries added");
					count += c;
					Log.pop();
				}
				Log.pop();
			}
		}
		return count;
	}
	
	/**
	 * Builds a grouping key with one "0" or "1" per model dimension, depending on whether the
	 * filter holds only root keys there, followed by the priority and the header's text. For
	 * example, three dimensions with a non-root key only in the second, priority 2 and no header,
	 * give "0,1,0,2". Filters that differ only in which non-root members they hold therefore share
	 * a key.
	 */
	private String generateKey(Filter filter, int priority, CompiledHeader header) throws IOlapException {
		StringBuffer b = new StringBuffer();
		for(int n=0;n<model.countDimensions();n++) {
			boolean onlyRoot = true;
			for(Key key:filter.getKeys(n)) {
				if(!key.isRoot()) {
					onlyRoot = false;
					break;
				}
			}
			b.append(onlyRoot?"0":"1");
			b.append(",");
		}
		b.append(priority);
		if(header!=null) {
			b.append(","+header.toString());
		}
		return b.toString();
	}
	
	@Override
	public int countSteps(boolean preprocess) {
		int count = 2;
		if(preprocess) {
			count++;
		}
		return count;
	}
}
