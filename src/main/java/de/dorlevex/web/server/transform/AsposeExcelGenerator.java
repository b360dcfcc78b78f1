/*
 * Builds an Aspose Cells workbook from a multiple-result document: an optional sheet listing
 * selector titles and chosen values, then one sheet per exportable block, with nested blocks
 * following their parent depth-first. generate is the entry point and creates the shared style
 * helper, so every other writer depends on it having run first. Each block sheet gets a merged
 * title row, optional selectors, its results as styled grids with hidden rows and columns dropped,
 * and its text comments, each section followed by a blank row. A row cursor y is passed into and
 * returned from each writer so sections stack down the sheet. Sheet names are cleaned, truncated
 * and made unique through one set shared by all sheets.
 */
package de.dorlevex.web.server.transform;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Color;
import com.aspose.cells.Row;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.result.BasicRselectType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.BlockTypeContent;
import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.MultipleresultTypeContent;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectgroupType;
import de.dorlevex.xml.data.result.RselectsType;
import de.dorlevex.xml.data.result.RtextType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;

class AsposeExcelGenerator {

    /**
     * Excel limits sheet names to 31 characters; cleanTitle truncates to this and makeTitleUnique
     * leaves room for a numeric suffix within it.
     */
    private static final int MAX_TITLE_LENGTH = 31;
    private static final String UNNAMED_BLOCK = "Unnamed";
    /**
     * Font sizes in points: TITLE_SIZE for title rows, DEFAULT_SIZE for selectors, comments and
     * result cells without a size style.
     */
    private static final int TITLE_SIZE = 12;
    private static final int DEFAULT_SIZE = 10;
    
    /**
     * Created in generate, so no writer may be called before it.
     */
    private AsposeExcelHelper helper;
    /**
     * Lower-cased names of every sheet created so far; it is never cleared, so names stay reserved
     * for the lifetime of the instance, across repeated generate calls.
     */
    private Set<String> worksheetNames = new HashSet<String>();
    private MultipleresultType multipleResult;
    /**
     * Fallback locale for parseLocale when a result has no usable locale code.
     */
    private Locale _locale;
    
    public AsposeExcelGenerator(MultipleresultType result, Locale locale) {
        multipleResult = result;
        _locale = locale;
    }
    
    /**
     * Any failure while building, including number parsing of style values, is printed and
     * rethrown as a ServletException carrying the original cause.
     */
    public Workbook generate() throws ServletException, IOException {
        try {
            helper = new AsposeExcelHelper();
            Workbook wb = new Workbook();
            // A new Workbook starts with one default sheet; removing it means the workbook holds
            // only sheets this class adds, with the selector page first when present.
            wb.getWorksheets().removeSheet(0);
            addSelectorPage(wb, multipleResult);

            // Only top-level blocks are handled here; nested blocks are reached through the
            // recursion in addBlock.
            for (Iterator iterator = multipleResult.getContent().iterator(); iterator.hasNext();) {
                MultipleresultTypeContent content = (MultipleresultTypeContent) iterator.next();
                if (content instanceof BlockType) {
                    BlockType block = (BlockType) content;
                    addBlock(wb, block);
                }
            }
            return wb;
            
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new ServletException(exc.getMessage(), exc);
        } 
    }

    /**
     * Only the first top-level selector collection is used; nothing is written unless
     * exportSelectors is set and that collection has entries.
     */
    private void addSelectorPage(Workbook wb, MultipleresultType multipleResult) {
        if (multipleResult.exportSelectors == false) {
            return;
        }
        RselectsType selects = null;
        for (MultipleresultTypeContent o : multipleResult.getContent()) {
            if (o instanceof RselectsType) {
                selects = (RselectsType) o;
                break;
            }
        }
        if (selects == null || selects.getContent().isEmpty()) {
            return;
        }

        Worksheet sheet = wb.getWorksheets().addSheet(createTitle("Selections"));
        Cells cells = sheet.getCells();
        // Fixed pixel widths for the label and value columns, since the selector rows are never
        // measured.
        cells.setColumnWidthPixel(0, 200);
        cells.setColumnWidthPixel(1, 250);
        // The document title is merged across the two selector columns; y becomes 1 when there is
        // a title, otherwise 0.
        int y = addTitle(multipleResult.title, wb, sheet, 0, 2);
        addSelector(wb, selects, sheet, y);
    }

    /**
     * Walks selectors in document order, expanding groups into their member selects, and returns
     * the row after the last one written.
     */
    private int addSelector(Workbook wb, RselectsType selects, Worksheet sheet, int y) {
        for (BasicRselectType o : selects.content) {
            if (o instanceof RselectType) {
                RselectType select = (RselectType) o;
                y = addSelect(wb, sheet, select, y);
            } else if (o instanceof RselectgroupType) {
                RselectgroupType group = (RselectgroupType) o;
                y = addSelectGroup(wb, sheet, group, y);
            }
        }
        return y;
    }

    private int addSelectGroup(Workbook wb, Worksheet sheet, RselectgroupType group, int y) {
        for (RselectType select : group.selects) {
            y = addSelect(wb, sheet, select, y);
        }
        return y;
    }

    /**
     * Writes one row: the bold label with a trailing colon in column 0 and the chosen text in
     * column 1, then returns y plus one. Both styles are created anew on every call.
     */
    private int addSelect(Workbook wb, Worksheet sheet, RselectType select, int y) {
        Style titleStyle = helper.createStyle(wb, (short) 1, (short) 1,
                (short) 1, Color.WHITE, 0, null, null,
                null, null, "Arial", DEFAULT_SIZE, true, Color.BLACK, null);
        Style valueStyle = helper.createStyle(wb, (short) 1, (short) 1,
                (short) 1, Color.WHITE, 0, null, null,
                null, null, "Arial", DEFAULT_SIZE, false, Color.BLACK, null);

        Cells cells = sheet.getCells();
        Row row = cells.getRow(y++);
        Cell titleCell = row.getCell(0);
        titleCell.setValue(select.title + ":");
        titleCell.setStyle(titleStyle);
        Cell valueCell = row.getCell(1);
        valueCell.setValue(select.text);
        valueCell.setStyle(valueStyle);
        return y;
    }

    /**
     * A block with export false is skipped together with all its sub-blocks, because the early
     * return comes before the recursion at the end.
     */
    private void addBlock(Workbook wb, BlockType block) {
        if (block.export == false) {
            return;
        }
        List<ResultType> results = new ArrayList<ResultType>();
        List<RtextType> comments = new ArrayList<RtextType>(); 
        RselectsType selector = block.selector;
        // A selector collection found in the content replaces block.selector, and when there are
        // several the last one wins.
        for (BlockTypeContent o : block.getContent()) {
            if (o instanceof ResultType) {
                results.add((ResultType) o);
            } else if (o instanceof RtextType) {
                comments.add((RtextType) o);
            } else if (o instanceof RselectsType) {
                selector = (RselectsType) o;
            }
        }
        // A sheet is created only if there is something to put on it; a block holding only
        // sub-blocks gets no sheet of its own.
        if (results.size() > 0 || comments.size() > 0 || (selector != null && multipleResult.exportSelectors == true)) {
            String title = block.exportTitle;
            if (title == null) title = block.title;
            // When no title exists and there are results the title stays null, but createTitle
            // still turns null into the unnamed name, so both paths end the same.
            if (title == null && results.isEmpty()) {
                title = UNNAMED_BLOCK;
            }
            Worksheet sheet = wb.getWorksheets().addSheet(createTitle(title));
            // The title is merged across the widest result's value count, at least one column, so
            // it spans the whole grid.
            int maxValueCount = 1;
            for (ResultType result : results) {
                maxValueCount = Math.max(maxValueCount, result.valueCount);
            }
            int y = addTitle(block.title, wb, sheet, 0, maxValueCount);
            if (selector != null && multipleResult.exportSelectors == true) {
                Cells cells = sheet.getCells();
                // Pixel widths are set only for a selector-only sheet; otherwise addResult sets
                // widths from the result's column info.
                if (results.isEmpty() && comments.isEmpty()) {
                    cells.setColumnWidthPixel(0, 200);
                    cells.setColumnWidthPixel(1, 250);
                }
                // One blank row separates selectors from the first result.
                y = addSelector(wb, selector, sheet, y) + 1;
            }
            for (ResultType result : results) {
                // Panes are frozen only when the block holds exactly one result. Only visible
                // fixed rows and columns count, and the frozen row is shifted by y: with a title
                // row, three selectors and the blank row, y is 5, so two visible fixed rows freeze
                // at row 7.
                if (results.size() == 1 && (result.fixedColumns > 0 || result.fixedRows > 0)) {
                    int fixedRows = 0;
                    for (int n = 0; n < result.fixedRows; n++) {
                        if (!result.series.get(n).hidden) {
                            fixedRows++;
                        }
                    }
                    int fixedColumns = 0;
                    for (int n = 0; n < result.fixedColumns; n++) {
                        if (!result.getColumnInfos().get(n).hidden) {
                            fixedColumns++;
                        }
                    }
                    sheet.freezePanes(fixedRows + y, fixedColumns, fixedRows + y, fixedColumns);
                }
                y = addResult(y, wb, sheet, result);
                // A blank row follows each result and each comment.
                y++;
            }
            for (RtextType comment : comments) {
                y = addComment(y, wb, sheet, comment);
                y++;
            }
        }
        
        // Sub-blocks are visited after the parent's sheet is built, so their sheets follow it in
        // workbook order.
        for (BlockTypeContent o : block.getContent()) {
            if (o instanceof BlockType) {
                BlockType subBlock = (BlockType) o;
                addBlock(wb, subBlock);
            }
        }
    }

    /**
     * A null value writes nothing and returns y unchanged. fontSize must be an integer string or
     * parseInt throws; a fontWeight other than bold or normal leaves the text non-bold.
     */
    private int addComment(int y, Workbook wb, Worksheet sheet, RtextType comment) {
        if (comment.value != null) {
            String fontName = "Arial";
            if (comment.font != null) {
                fontName = comment.font;
            }
            int fontSize = DEFAULT_SIZE;
            if (comment.fontSize != null) {
                fontSize = Integer.parseInt(comment.fontSize);
            }
            boolean boldWeight = false;
            if (comment.fontWeight != null) {
                if (comment.fontWeight.equalsIgnoreCase("bold")) {
                    boldWeight = true;
                } else if (comment.fontWeight.equalsIgnoreCase("normal")) {
                    boldWeight = false;
                }
            }
            Style style = helper.createStyle(wb, (short) 1, (short) 1,
                    (short) 1, Color.WHITE, 0, null, null,
                    null, null, fontName, fontSize, boldWeight, Color.BLACK, null);
            Cells cells = sheet.getCells();
            // Each newline-separated line goes into its own row in column 0, so a three-line
            // comment advances y by three.
            String[] parts = StringHelper.splitString(comment.value, "\n");
            for (String part : parts) {
                Row row = cells.getRow(y++);
                Cell cell = row.getCell(0);
                cell.setValue(part);
                cell.setStyle(style);
            }
            return y;
        }
        return y;
    }

    /**
     * Blank or null titles become the unnamed name; cleaning runs before the uniqueness check, so
     * two titles that differ only in punctuation still collide and get a suffix.
     */
    private String createTitle(String title) {
        if (title != null) {
            title = title.trim();
            if (title.length() == 0) {
                title = null;
            }
        }
        if (title == null) {
            title = UNNAMED_BLOCK;
        }
        title = cleanTitle(title);
        title = makeTitleUnique(title);

        return title;
    }

    /**
     * Names are compared ignoring case, as sheet names are, after cleaning. The first use of a name is kept as is,
     * and later uses get a numeric suffix.
     */
    private String makeTitleUnique(String title) {
        if (!worksheetNames.contains(title.toLowerCase(Locale.ROOT))) {
            worksheetNames.add(title.toLowerCase(Locale.ROOT));
            return title;
        }
        // Cutting to 27 characters keeps a space plus a suffix of up to three digits within the
        // 31-character limit; for example a second "Sales" becomes "Sales 1", a third "Sales 2".
        if (title.length() >= MAX_TITLE_LENGTH - 4) {
            title = title.substring(0, MAX_TITLE_LENGTH - 4);
        }
        // Stored and checked in lower case, so "Sales 1" is also skipped if a sheet already took
        // that name literally.
        for (int n = 1; n < Integer.MAX_VALUE; n++) {
            String workTitle = title + " " + n;
            if (!worksheetNames.contains(workTitle.toLowerCase(Locale.ROOT))) {
                worksheetNames.add(workTitle.toLowerCase(Locale.ROOT));
                return workTitle;
            }
        }
        return null;
    }

    /**
     * Writes the bold title at row y, merging columns 0 to span minus one when span exceeds one,
     * and returns the next free row; a null title writes nothing and returns y unchanged.
     */
    private int addTitle(String title, Workbook wb, Worksheet sheet, int y, int span) {
        Cells cells = sheet.getCells();
        if (title != null) {
            Row row = cells.getRow(y);
            // Row height is the title font size times 1.75, 21 points for the 12-point title.
            row.setHeight(TITLE_SIZE * 1.75f);
            Cell cell = row.getCell(0);
            cell.setValue(title);
            Style style = helper.createStyle(wb, (short) 1, (short) 1,
                    (short) 1, Color.WHITE, 0, null, null,
                    null, null, "Arial", TITLE_SIZE, true, Color.BLACK, null);
            cell.setStyle(style);
            if (span > 1) {
                cells.merge(y, y, 0, span - 1);
            }
            y++;
        }
        return y;
    }

    /**
     * Every character that is neither letter nor digit becomes a space, so "Net/Gross: A" becomes
     * "Net Gross  A"; the result is then cut to 31 characters. Length is kept, so only truncation
     * shortens a title.
     */
    public static String cleanTitle(String title) {
        if (title == null) {
            return null;
        }
        title = title.trim();
        StringBuffer newString = new StringBuffer();
        for (int n = 0; n < title.length(); n++) {
            char c = title.charAt(n);
            if (!Character.isLetter(c) && !Character.isDigit(c)) {
                newString.append(' ');
            } else {
                newString.append(c);
            }
        }
        title = newString.toString();
        if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        return title;
    }

    /**
     * Writes one result grid starting at row y and returns the row after its last visible series.
     * Hidden series and columns are dropped, so the visible ones pack together with no gaps.
     */
    private int addResult(int y, Workbook wb, Worksheet sheet, ResultType result) {
        if (result == null) {
            return y;
        }
        Cells cells = sheet.getCells();
        // Resolves the per-value style ids into properties such as align, background and
        // leftpadding.
        StyleHelper styleHelper = new StyleHelper(result);
        
        // Symbols of the result's own locale, used to read grouping and decimal separators out of
        // display texts.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(parseLocale(result.locale));
        
        int sourceColX = 0;
        int targetColX = 0;
        // Hidden columns are skipped without advancing the target column. Widths are scaled by
        // 1.2, so 100 becomes 120, and capped at 65280 pixels.
        for (ColumnInfoType info : result.getColumnInfos()) {
            if (!isColumnHidden(result, sourceColX)) {
                int width = (int) (info.width * 1.20);
                width = Math.min(width, 65280);
                cells.setColumnWidthPixel(targetColX, width);
                targetColX++;
            }
            sourceColX++;
        }
        
        if (result.series != null) {
            int sourceY = 0;
            // targetY and y both start at y and advance once per visible series, so they always
            // name the same row.
            int targetY = y;
            for (SeriesType series : result.series) {
                // When every remaining series is hidden the method returns at once, with y
                // pointing after the last written row.
                if (isFollowingSeriesAreInvisible(result, sourceY)) {
                    return y;
                }
                if (series.hidden) {
                    sourceY++;
                    continue;
                }
                Row row = cells.getRow(targetY);
                sourceY++;
                targetY++;
                
                if (series.height > 0 ) {
                    row.setHeight(series.height);
                }
                
                int sourceX = 0;
                int targetX = 0;
                // sourceX indexes the value in the series and the column info, targetX the sheet
                // column; they drift apart by one for each hidden column.
                for (ValueType value : series.getValues()) {
                    String styleId = value.style;
                    if (isColumnHidden(result, sourceX)) {
                        sourceX++;
                        continue;
                    }
                    Style style = null;
                    // A hidden value in a visible column writes no cell and leaves style null, but
                    // still occupies a target column.
                    if (!value.hidden) {
                        // 1) create cell
                        Cell cell = row.getCell(targetX);
                        String cellText = value.display;
                        // Display text is preferred for cell content; raw is the fallback when
                        // display is null.
                        if (cellText == null) {
                            cellText = value.raw;
                        }
                        String cellFormat = null;
                        boolean valueSet = false;
                        // A display text starting with the marker is written as a formula instead
                        // of a literal value.
                        if (cellText != null && cellText.startsWith("@FORMULA:")) {
                        	String formula = cellText.substring("@FORMULA:".length());
                        	cell.setFormula(formula);
                        	valueSet = true; 
                        }
                        Double doubleValue = null;
                        // Numeric types with a nonblank raw value are written as numbers, with a
                        // number format derived from the display text, so the sheet can calculate
                        // with them while looking like the display. A parse failure is printed and
                        // the cell falls back to text.
                        if (value.raw != null && value.raw.trim().length() > 0 && ("int".equals(value.type) || "double".equals(value.type))) {
                            try {
                                doubleValue = Double.parseDouble(value.raw);
                                cell.setValue(doubleValue);
                                if (value.display != null && value.display.trim().length() > 0) {
                                    cellFormat = getFormatFromText(value.display, symbols);
                                }
                                valueSet = true;
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                        // Text cells emulate the leftpadding style with leading spaces, one per
                        // three units rounded up: a padding of 10 gives 10/3 = 3.33, so the loop
                        // runs for n 0 to 3 and adds four spaces.
                        if (!valueSet && cellText != null) {
                            String leftPaddingText = "";
                            String leftPadding = styleHelper.get(styleId, "leftpadding");
                            if (leftPadding != null) {
                                double padding = Double.parseDouble(leftPadding) / 3.0;
                                for (int n = 0; n < padding; n++) {
                                    leftPaddingText += " ";
                                }
                            }
                            // Two-character backslash-n sequences in the text become real line
                            // breaks.
                            cellText = StringHelper.replace(cellText, "\\n", "\n");
                            cell.setValue(leftPaddingText + cellText);
                            valueSet = true;
                        }
                        
                        // alignment codes: 1 = left/top, 2 = center/middle, 3 = right/bottom
                        short alignment = 1;
                        short valignment = 1;
                        short fillPattern = 1;
                        Color fillForegroundColor = Color.WHITE;
                        int rotation = 0;
                        boolean fontBoldWeight = false;
                        String fontName = "Arial";
                        int fontSize = DEFAULT_SIZE;
                        Color fontColor = Color.BLACK;
                        
                        // set up style parameters
                        if (value.header) {
                            alignment = series.header ? (short) 2 : (short) 1;
                            fontBoldWeight = true;
                        } else {
                            alignment = 3;
                        }
                        if (value.rotate) {
                            rotation = 90;
                        }
                        // align
                        String align = styleHelper.get(styleId, "align");
                        if (align != null) {
                            if (align.equalsIgnoreCase("left")) {
                                alignment = 1;
                            } else if (align.equalsIgnoreCase("center")) {
                                alignment = 2;
                            } else if (align.equalsIgnoreCase("right")) {
                                alignment = 3;
                            }
                        }
                        // valign
                        String valign = styleHelper.get(styleId, "valign");
                        if (valign != null) {
                            if (valign.equalsIgnoreCase("top")) {
                                valignment = 1;
                            } else if (valign.equalsIgnoreCase("middle")) {
                                valignment = 2;
                            } else if (valign.equalsIgnoreCase("bottom")) {
                                valignment = 3;
                            }
                        }
                        
                        // background
                        String background = styleHelper.get(styleId, "background");
                        if (background != null) {
                            fillPattern = 1;
                            fillForegroundColor = helper.decodeColor(background, Color.WHITE, wb.getPalette());
                        } else {
                            if (value.assertion != null) {
                                fillPattern = 1;
                                if (value.assertion.equals("++")) {
                                    fillForegroundColor = Color.GREEN;
                                } else if (value.assertion.equals("--")) {
                                    fillForegroundColor = Color.RED;
                                } else if (value.assertion.equals("-")) {
                                    fillForegroundColor = Color.YELLOW;
                                }
                            }
                        }
                        String color = styleHelper.get(styleId, "color");
                        if (color != null) {
                            fontColor = helper.decodeColor(color, Color.BLACK, wb.getPalette());
                        }

                        String font = styleHelper.get(styleId, "font");
                        if (font != null) {
                            fontName = font;
                        }
                        String weight = styleHelper.get(styleId, "weight");
                        if (weight != null) {
                            if (weight.equalsIgnoreCase("bold")) {
                                fontBoldWeight = true;
                            } else if (weight.equalsIgnoreCase("normal")) {
                                fontBoldWeight = false;
                            } 
                        }
                        // The size may be fractional and is truncated, so "10.5" gives a 10-point
                        // font.
                        String size = styleHelper.get(styleId, "size");
                        if (size != null) {
                            fontSize = (int) Double.parseDouble(size);
                        }
                        // Border specs are passed through as raw strings for the helper to
                        // interpret.
                        String leftBorder = styleHelper.get(styleId, "leftborder");
                        String rightBorder = styleHelper.get(styleId, "rightborder");
                        String topBorder = styleHelper.get(styleId, "topborder");
                        String bottomBorder = styleHelper.get(styleId, "bottomborder");
                        
                        style = helper.createStyle(wb, alignment, valignment, fillPattern, fillForegroundColor, rotation, topBorder, bottomBorder,
                                leftBorder, rightBorder, fontName, fontSize, fontBoldWeight, fontColor, cellFormat);
                        cell.setStyle(style);
                    }
                    // Spanned values are covered by another cell's merge and start no merge of
                    // their own.
                    if (!value.spanned) {
                        
                        // prepare spans
                        int colspan = 1;
                        int rowspan = 1;
                        int skippedColumns = 0;
                        // Hidden columns directly after the cell are taken out of colspan. For
                        // colspan 3 at source column 2 with column 3 hidden and column 4 visible,
                        // skippedColumns is 1, colspan becomes 2, and the merge covers the targets
                        // of columns 2 and 4.
                        if (value.colspan != null) {
                            colspan = (int) Double.parseDouble(value.colspan);
                            if (colspan > 0) {
                                skippedColumns = countInvisibleColumns(result, sourceX + 1);
                                colspan -= skippedColumns;
                            }
                        }
                        if (value.rowspan != null) {
                            rowspan = (int) Double.parseDouble(value.rowspan);
                            if (rowspan > 0) {
                                rowspan -= countInvisibleRows(result, sourceY);
                            }
                        }
                        if (colspan > 1 || rowspan > 1) {
                            int maxY = y + rowspan - 1;
                            int maxX = targetX + colspan - 1;
                            // Hidden columns further inside the span, beyond the skipped run, each
                            // shrink the right edge by one more.
                            for (int n = sourceX + 1 + skippedColumns; n < sourceX + colspan + skippedColumns; n++) {
                                if (isColumnHidden(result, n)) {
                                    maxX--;
                                }
                            }
                            // Every cell of the span gets the anchor's style before merging so
                            // borders and fill extend across the merged area.
                            for (int yy = y; yy <= maxY; yy++) {
                                for (int xx = targetX; xx <= maxX; xx++) {
                                    cells.getCell(yy, xx).setStyle(style);
                                }                                    
                            }
                            cells.merge(y, targetX, maxY, maxX);
                        }
                    }
                    sourceX++;
                    targetX++;
                }
                y++;
            }
        }
        return y;
    }

    /**
     * Counts consecutive hidden series starting at index y and stops at the first visible one;
     * returns 0 if that series is visible.
     */
    private int countInvisibleRows(ResultType result, int y) {
        int count = 0;
        for (int yy = y; yy < result.seriesCount; yy++) {
            SeriesType s = result.getSeries().get(yy);
            if (s.hidden) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
    
    /**
     * Counts consecutive hidden columns from index x, bounded by valueCount, stopping at the first
     * visible one.
     */
    private int countInvisibleColumns(ResultType result, int x) {
        int count = 0;
        for (int xx = x; xx < result.valueCount; xx++) {
            ColumnInfoType s = result.getColumnInfos().get(xx);
            if (s.hidden) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
    
    /**
     * Columns beyond the column info list count as hidden, so values past the declared columns are
     * never written.
     */
    private boolean isColumnHidden(ResultType result, int x) {
        if (x < result.getColumnInfos().size()) {
            ColumnInfoType info = result.getColumnInfos().get(x);
            return info.hidden;
        } else {
            return true;
        }
    }

    /**
     * True when every series from pos to seriesCount is hidden, and also when pos is already at or
     * past seriesCount.
     */
    private boolean isFollowingSeriesAreInvisible(ResultType result, int pos) {
        for (int n = pos; n < result.seriesCount; n++) {
            if (!result.series.get(n).hidden) {
                return false;
            }
        }
        return true;
    }


    /**
     * "de" gives a language-only locale and "de_CH" a language and country; a null code or one
     * with three or more parts keeps the instance locale.
     */
    private Locale parseLocale(String localeCode) {
        Locale locale = _locale;
        if (localeCode != null) {
            String[] localeCodes = StringHelper.splitString(localeCode, "_");
            if (localeCodes.length == 1) {
                locale = new Locale(localeCodes[0]);
            } else if (localeCodes.length == 2) {
                locale = new Locale(localeCodes[0], localeCodes[1]);
            }
        }
        return locale;
    }

    /**
     * Turns a display text into a number format pattern: digits become '#', or '0' when after the
     * decimal separator or directly before it; separators map to '.' and ','; the percent sign is
     * kept and other characters dropped. With German symbols "1.234,50" gives "#,##0.00"; with
     * English symbols "12.5%" gives "#0.0%".
     */
    public String getFormatFromText(String text, DecimalFormatSymbols symbols) {
        char thousandsDelimiter = symbols.getGroupingSeparator();
        char fractionDelimiter = symbols.getDecimalSeparator();
        char zeroDigit = symbols.getZeroDigit();
        char percent = symbols.getPercent();
        
        StringBuffer buffer = new StringBuffer();
        boolean onlyZeros = true;
        boolean afterFractionDelimiter = false;
        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            char nc = 0;
            if (n < text.length() - 1) {
                nc = text.charAt(n + 1);
            }
            // Zeros before any other digit are copied as the locale zero digit; once a nonzero
            // digit is seen, later zeros are treated like any other digit.
            if (c == '0' && onlyZeros) {
                buffer.append(zeroDigit);
            } else if (Character.isDigit(c)) {
                if (afterFractionDelimiter || nc == fractionDelimiter) {
                    buffer.append('0');
                } else {
                    buffer.append('#');
                }
                if (onlyZeros && c != zeroDigit) {
                    onlyZeros = false;
                }
            } else if (c == fractionDelimiter) {
                buffer.append('.');
                afterFractionDelimiter = true;
            } else if (c == thousandsDelimiter) {
                buffer.append(',');
            } else if (c == percent) {
                buffer.append(percent);
            }
        }
        return buffer.toString();
    }
}
