/*
 * Turns a multiple-result document into an HSSF workbook. It adds an optional "Selections" sheet
 * first, then one sheet for each exported block, and walks nested blocks depth-first so their
 * sheets follow their parent's. Each add method takes the next free row index y and returns the
 * row after the last one it wrote, so calls that write to one sheet must run in order. Result
 * tables drop hidden rows and columns, shrink merged spans to match, and take fonts, colours and
 * borders from style ids. Sheet names are cleaned, capped at 31 characters and kept unique,
 * ignoring case, through the worksheetNames set shared by all sheets.
 */
package de.dorlevex.web.server.transform;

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
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Holds per-export state (the helper, the names already used and the input document), so one
 * instance serves one document.
 */
class ExcelGenerator
{

    /**
     * Matches the well-known 31-character limit on sheet names in the Excel format; cleanTitle and
     * makeTitleUnique both cap names with it.
     */
    private static final int MAX_TITLE_LENGTH = 31;
    /**
     * Scales a column info width into POI column width units of 1/256 character; for example width
     * 100 becomes 4500, about 17.6 characters.
     */
    private static final int WIDTH_FACTOR = 45;
    /**
     * Scales a series height into POI row height units of twips (1/20 point); for example height
     * 20 becomes 340 twips, which is 17 points.
     */
    private static final int HEIGHT_FACTOR = 17;
    /**
     * Sheet name used when a block has no usable title; createTitle also falls back to it for null
     * or blank titles.
     */
    private static final String UNNAMED_BLOCK = "Unnamed";
    /**
     * Font sizes in points: the larger one for sheet title rows, the smaller one for all other
     * default text.
     */
    private static final short TITLE_SIZE = 12;
    private static final short DEFAULT_SIZE = 10;

    /**
     * Created anew at the start of generate, so no add method may run before generate has set it;
     * every cell style and decoded colour goes through it.
     */
    private ExcelHelper helper;
    /**
     * Stores the lower-cased form (Locale.ROOT) of every sheet name handed out, so "Sales" and
     * "SALES" count as the same name.
     */
    private Set<String> worksheetNames = new HashSet<String>();

    private MultipleresultType multipleResult;
    /**
     * Fallback locale for parseLocale when a result carries no usable locale code.
     */
    private Locale _locale;
    private boolean isFirstSheet;

    public ExcelGenerator(MultipleresultType result, Locale locale)
    {
        multipleResult = result;
        _locale = locale;
        isFirstSheet = true;
    }

    /**
     * The selections sheet is added before the blocks so that it becomes the first sheet. Any
     * exception, including a NumberFormatException from parsing style or span numbers, is rethrown
     * as a ServletException with the cause kept.
     */
    public HSSFWorkbook generate() throws ServletException, IOException
    {
        try
        {
            helper = new ExcelHelper();
            HSSFWorkbook wb = new HSSFWorkbook();
            // One data format table is created per workbook and shared by every style built below.
            HSSFDataFormat dataFormat = wb.createDataFormat();
            addSelectorPage(wb, multipleResult, dataFormat);
            // Only top-level blocks are visited here; addBlock handles nested blocks itself.
            for (MultipleresultTypeContent element : multipleResult.getContent())
            {
                if (element instanceof BlockType)
                {
                    BlockType block = (BlockType) element;
                    addBlock(wb, block, dataFormat);
                }
            }
            return wb;
        }
        catch (Exception e)
        {
            throw new ServletException(e.getMessage(), e);
        }
    }

    /**
     * Writes a sheet listing the selections only when the document's exportSelectors flag is set
     * and its first top-level RselectsType has content; later RselectsType entries are ignored.
     */
    private void addSelectorPage(HSSFWorkbook wb, MultipleresultType multipleResult,
            HSSFDataFormat dataFormat)
    {
        if (!multipleResult.exportSelectors)
        {
            return;
        }
        RselectsType selects = null;
        for (MultipleresultTypeContent o : multipleResult.getContent())
        {
            if (o instanceof RselectsType)
            {
                selects = (RselectsType) o;
                break;
            }
        }
        if (selects == null || selects.getContent().isEmpty())
        {
            return;
        }
        // The sheet is created only after the checks above pass, so no name is reserved in
        // worksheetNames for a sheet that is never made.
        HSSFSheet sheet = wb.createSheet(createTitle("Selections"));
        isFirstSheet = false;
        sheet.setFitToPage(true);
        // Fixed widths of 9000 and 11250 units (about 35 and 44 characters) for the label and
        // value columns; addBlock uses the same widths for sheets that hold only selectors.
        sheet.setColumnWidth(0, 9000);
        sheet.setColumnWidth(1, 11250);
        int y = 0;
        // A span of 2 merges the title across the label and value columns.
        y = addTitle(multipleResult.title, wb, sheet, dataFormat, y, 2);
        addSelector(wb, dataFormat, selects, sheet, y);
    }

    /**
     * Entries that are neither a single select nor a group are skipped without writing a row.
     */
    private int addSelector(HSSFWorkbook wb, HSSFDataFormat dataFormat, RselectsType selects,
            HSSFSheet sheet, int y)
    {
        for (BasicRselectType o : selects.content)
        {
            if (o instanceof RselectType)
            {
                RselectType select = (RselectType) o;
                y = addSelect(wb, sheet, select, dataFormat, y);
            }
            else if (o instanceof RselectgroupType)
            {
                RselectgroupType group = (RselectgroupType) o;
                y = addSelectGroup(wb, sheet, group, dataFormat, y);
            }
        }
        return y;
    }

    /**
     * A group adds no heading row of its own: its selects appear as plain rows in list order.
     */
    private int addSelectGroup(HSSFWorkbook wb, HSSFSheet sheet, RselectgroupType group,
            HSSFDataFormat dataFormat, int y)
    {
        for (RselectType select : group.selects)
        {
            y = addSelect(wb, sheet, select, dataFormat, y);
        }
        return y;
    }

    /**
     * Writes one row: the select's title plus a colon in column 0 in bold, and its text in column
     * 1. For example, title "Region" and text "North" give "Region:" | "North". Both styles are
     * requested again for every row.
     */
    private int addSelect(HSSFWorkbook wb, HSSFSheet sheet, RselectType select,
            HSSFDataFormat dataFormat, int y)
    {
        HSSFCellStyle titleStyle = null;
        HSSFCellStyle valueStyle = null;
        titleStyle = helper.createStyle(wb, HSSFCellStyle.ALIGN_LEFT,
                HSSFCellStyle.VERTICAL_TOP, HSSFCellStyle.SOLID_FOREGROUND, HSSFColor.WHITE.index,
                (short) 0,
                null, // topBorder
                null, // bottomBorder
                null, // leftBorder
                null, // rightBorder
                "Arial", DEFAULT_SIZE, HSSFFont.BOLDWEIGHT_BOLD, HSSFColor.BLACK.index, dataFormat,
                null);
        valueStyle = helper.createStyle(wb, HSSFCellStyle.ALIGN_LEFT, HSSFCellStyle.VERTICAL_TOP,
                HSSFCellStyle.SOLID_FOREGROUND, HSSFColor.WHITE.index, (short) 0,
                null, // topBorder
                null, // bottomBorder
                null, // leftBorder
                null, // rightBorder
                "Arial", DEFAULT_SIZE, HSSFFont.BOLDWEIGHT_NORMAL, HSSFColor.BLACK.index, dataFormat,
                null);
        HSSFRow row = sheet.createRow(y++);
        HSSFCell titleCell = row.createCell(0);
        HSSFRichTextString string = new HSSFRichTextString(select.title + ":");
        titleCell.setCellValue(string);
        titleCell.setCellStyle(titleStyle);
        HSSFCell valueCell = row.createCell(1);
        HSSFRichTextString value = new HSSFRichTextString(select.text);
        valueCell.setCellValue(value);
        valueCell.setCellStyle(valueStyle);
        return y;
    }

    /**
     * Returning early for a non-exported block also skips all of its sub-blocks, because the
     * recursion at the end is never reached.
     */
    private void addBlock(HSSFWorkbook wb, BlockType block, HSSFDataFormat dataFormat)
    {
        if (!block.export)
        {
            return;
        }
        List<ResultType> results = new ArrayList<ResultType>();
        List<RtextType> comments = new ArrayList<RtextType>();
        // A RselectsType in the block's content replaces the block's selector field; when there
        // are several, the last one wins.
        RselectsType selector = block.selector;
        for (BlockTypeContent o : block.getContent())
        {
            if (o instanceof ResultType)
            {
                results.add((ResultType) o);
            }
            else if (o instanceof RtextType)
            {
                comments.add((RtextType) o);
            }
            else if (o instanceof RselectsType)
            {
                selector = (RselectsType) o;
            }
        }
        // A sheet is made only when there is something to show. If this is false, no sheet is
        // created, but sub-blocks are still visited below.
        if (results.size() > 0 || comments.size() > 0
                || (selector != null && multipleResult.exportSelectors))
        {
            // The sheet name prefers exportTitle over title, while the title row written below
            // always uses block.title, so the two may differ.
            String title = block.exportTitle;
            if (title == null)
            {
                title = block.title;
            }
            if (title == null && results.isEmpty())
            {
                title = UNNAMED_BLOCK;
            }
            HSSFSheet sheet = wb.createSheet(createTitle(title));
            sheet.setFitToPage(true);
            isFirstSheet = false;
            // The widest result's value count sets how many columns the title row merges. The
            // minimum of 1 means a sheet without results gets no merge.
            int maxValueCount = 1;
            for (ResultType result : results)
            {
                maxValueCount = Math.max(maxValueCount, result.valueCount);
            }
            int y = 0;
            y = addTitle(block.title, wb, sheet, dataFormat, y, maxValueCount);
            // When selectors share a sheet with results, addResult sets the column widths later.
            // The fixed widths are used only when nothing else will set them.
            if (selector != null && multipleResult.exportSelectors)
            {
                if (results.isEmpty() && comments.isEmpty())
                {
                    sheet.setFitToPage(true);
                    sheet.setColumnWidth(0, 9000);
                    sheet.setColumnWidth(1, 11250);
                }
                // Leaves one blank row between the selector rows and the first table.
                y = addSelector(wb, dataFormat, selector, sheet, y) + 1;
            }
            for (ResultType result : results)
            {
                // Freeze panes are set only when the block has exactly one result, since a sheet
                // holds one freeze pane. The fixed row and column counts leave out hidden series
                // and columns so that they match what is drawn.
                if (results.size() == 1 && (result.fixedColumns > 0 || result.fixedRows > 0))
                {
                    int fixedRows = 0;
                    for (int n = 0; n < result.fixedRows; n++)
                    {
                        if (!result.series.get(n).hidden)
                        {
                            fixedRows += 1;
                        }
                    }
                    int fixedColumns = 0;
                    for (int n = 0; n < result.fixedColumns; n++)
                    {
                        if (!result.getColumnInfos().get(n).hidden)
                        {
                            fixedColumns += 1;
                        }
                    }
                    // The row split is offset by y so the title and selector rows above the table
                    // stay frozen as well. For example, with y = 1 and 2 fixed rows of which one
                    // is hidden, the split is at row 2.
                    sheet.createFreezePane(fixedColumns, fixedRows + y);
                }
                y = addResult(y, wb, sheet, result, dataFormat);
                // Leaves one blank row after each result, and after each comment below.
                y += 1;
            }
            for (RtextType comment : comments)
            {
                y = addComment(y, wb, sheet, comment);
                y += 1;
            }
        }
        // Sub-blocks get their own sheets after this block's sheet, in content order, whether or
        // not this block produced a sheet.
        for (BlockTypeContent o : block.getContent())
        {
            if (o instanceof BlockType)
            {
                BlockType subBlock = (BlockType) o;
                addBlock(wb, subBlock, dataFormat);
            }
        }
    }

    /**
     * Writes the comment text from column 0 down, one row per line. A null value writes nothing
     * and leaves y unchanged.
     */
    private int addComment(int y, HSSFWorkbook wb, HSSFSheet sheet, RtextType comment)
    {
        if (comment.value == null)
        {
            return y;
        }
        String fontName = "Arial";
        if (comment.font != null)
        {
            fontName = comment.font;
        }
        short fontSize = DEFAULT_SIZE;
        if (comment.fontSize != null)
        {
            // A fontSize that is not a whole number fails here and aborts the whole export through
            // generate.
            fontSize = Short.parseShort(comment.fontSize);
        }
        short boldWeight = HSSFFont.BOLDWEIGHT_NORMAL;
        // A weight other than "bold" or "normal" keeps the normal weight.
        if (comment.fontWeight != null)
        {
            if (comment.fontWeight.equalsIgnoreCase("bold"))
            {
                boldWeight = HSSFFont.BOLDWEIGHT_BOLD;
            }
            else if (comment.fontWeight.equalsIgnoreCase("normal"))
            {
                boldWeight = HSSFFont.BOLDWEIGHT_NORMAL;
            }
        }
        HSSFCellStyle style = helper.createStyle(wb, HSSFCellStyle.ALIGN_LEFT,
                HSSFCellStyle.VERTICAL_TOP, HSSFCellStyle.SOLID_FOREGROUND, HSSFColor.WHITE.index,
                (short) 0,
                null, // topBorder
                null, // bottomBorder
                null, // leftBorder
                null, // rightBorder
                fontName, fontSize, boldWeight, HSSFColor.BLACK.index, null, null);
        // Each newline in the value starts a new row, so a three-line comment uses three rows.
        String[] parts = StringHelper.splitString(comment.value, "\n");
        for (String part : parts)
        {
            HSSFRow row = sheet.createRow(y++);
            HSSFCell cell = row.createCell(0);
            HSSFRichTextString string = new HSSFRichTextString(part);
            cell.setCellValue(string);
            cell.setCellStyle(style);
        }
        return y;
    }

    /**
     * Turns any block title into a usable, unique sheet name. For example "  " becomes "Unnamed",
     * a second blank title becomes "Unnamed 1", and "Q1/2: Sales" becomes "Q1 2  Sales".
     */
    private String createTitle(String title)
    {
        if (title != null)
        {
            title = title.trim();
            if (title.length() == 0)
            {
                title = null;
            }
        }
        if (title == null)
        {
            title = UNNAMED_BLOCK;
        }
        // Cleaning comes before the uniqueness check, so names that differ only in removed
        // characters still clash and get a numeric suffix.
        title = cleanTitle(title);
        title = makeTitleUnique(title);
        return title;
    }

    /**
     * Returns the title unchanged if its lower-cased form is unused; otherwise it appends " 1", "
     * 2" and so on until it finds an unused name. Every name returned is recorded in
     * worksheetNames.
     */
    private String makeTitleUnique(String title)
    {
        if (!worksheetNames.contains(title.toLowerCase(Locale.ROOT)))
        {
            worksheetNames.add(title.toLowerCase(Locale.ROOT));
            return title;
        }
        else
        {
            // Cutting to 27 characters leaves room for a space and up to three suffix digits
            // within the 31-character cap; for example a 31-character name becomes 27 characters
            // plus " 1", which is 29.
            if (title.length() >= MAX_TITLE_LENGTH - 4)
            {
                title = title.substring(0, MAX_TITLE_LENGTH - 4);
            }
            for (int n = 1; n < Integer.MAX_VALUE; n++)
            {
                String workTitle = title + " " + n;
                if (!worksheetNames.contains(workTitle.toLowerCase(Locale.ROOT)))
                {
                    worksheetNames.add(workTitle.toLowerCase(Locale.ROOT));
                    return workTitle;
                }
            }
        }
        return null;
    }

    /**
     * Writes the title in bold Arial at row y and returns y + 1. A null title writes nothing and
     * returns y unchanged.
     */
    private int addTitle(String title, HSSFWorkbook wb, HSSFSheet sheet, HSSFDataFormat dataFormat,
            int y, int span)
    {
        if (title != null)
        {
            HSSFRow row = sheet.createRow(y);
            // 357 twips is about 17.85 points, enough height for the 12-point title font.
            row.setHeight((short) 357);
            HSSFCell cell = row.createCell(0);
            HSSFRichTextString string = new HSSFRichTextString(title);
            cell.setCellValue(string);
            HSSFCellStyle style = helper.createStyle(wb, HSSFCellStyle.ALIGN_LEFT,
                    HSSFCellStyle.VERTICAL_TOP, HSSFCellStyle.SOLID_FOREGROUND,
                    HSSFColor.WHITE.index, (short) 0,
                    null, // topBorder
                    null, // bottomBorder
                    null, // leftBorder
                    null, // rightBorder
                    "Arial", TITLE_SIZE, HSSFFont.BOLDWEIGHT_BOLD, HSSFColor.BLACK.index,
                    dataFormat,
                    null);
            cell.setCellStyle(style);
            // For example, y = 0 and span 3 merge columns 0 to 2 of the first row.
            if (span > 1)
            {
                sheet.addMergedRegion(new CellRangeAddress(y, y, 0, span - 1));
            }
            y += 1;
        }
        return y;
    }

    /**
     * Replaces each character that is not a letter or digit with a space, which removes the
     * characters the Excel format forbids in sheet names. It then cuts the result to 31
     * characters; null stays null.
     */
    public static String cleanTitle(String title)
    {
        if (title == null)
        {
            return null;
        }
        title = title.trim();
        StringBuffer newString = new StringBuffer();
        for (int n = 0; n < title.length(); n++)
        {
            char c = title.charAt(n);
            // Spaces are also replaced, by spaces, so the length never changes here. Trimming
            // happens before replacement, so trailing spaces can come back, as in "Total:"
            // becoming "Total ".
            if (Character.isLetter(c) || Character.isDigit(c))
            {
                newString.append(c);
            }
            else
            {
                newString.append(' ');
            }
        }
        title = newString.toString();
        if (title.length() > MAX_TITLE_LENGTH)
        {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        return title;
    }

    /**
     * Writes one result table from row y and returns the row after its last visible series. Source
     * indexes (sourceX, sourceY) count every column and series; target indexes count only visible
     * ones, so hidden rows and columns leave no gaps in the sheet.
     */
    private int addResult(int y, HSSFWorkbook wb, HSSFSheet sheet, ResultType result,
            HSSFDataFormat dataFormat)
    {
        if (result == null)
        {
            return y;
        }
        // Style attributes are looked up by the style id of each value through this helper, which
        // is built once per result.
        StyleHelper styleHelper = new StyleHelper(result);
        // The result's own locale, or the constructor locale, decides which grouping and decimal
        // characters getFormatFromText expects in display text.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(parseLocale(result.locale));
        int sourceColX = 0;
        int targetColX = 0;
        // Widths go to consecutive target columns, skipping hidden ones, so they line up with the
        // cells written below.
        for (ColumnInfoType info : result.getColumnInfos())
        {
            if (!isColumnHidden(result, sourceColX))
            {
                int width = info.width * WIDTH_FACTOR;
                // Caps the width at 255 characters (255 * 256 units), which is the largest column
                // width POI accepts.
                width = Math.min(width, 255 * 256); // maximum column width
                sheet.setColumnWidth(targetColX, width);
                targetColX += 1;
            }
            sourceColX += 1;
        }
        if (result.series != null)
        {
            int sourceY = 0;
            int targetY = y;
            // Each visible series becomes one sheet row. targetY and y move together, with targetY
            // used to create the row and y used for merges and the return value.
            for (SeriesType series : result.series)
            {
                // Stops once every remaining series is hidden. This gives the same y the loop
                // would return, without scanning trailing hidden series value by value.
                if (isFollowingSeriesAreInvisible(result, sourceY))
                {
                    return y;
                }
                if (series.hidden)
                {
                    sourceY += 1;
                    continue;
                }
                HSSFRow row = sheet.createRow(targetY);
                sourceY += 1;
                targetY += 1;
                // A height of 0 or less keeps the sheet's default row height.
                if (series.height > 0)
                {
                    row.setHeight((short) (series.height * HEIGHT_FACTOR));
                }
                int sourceX = 0;
                int targetX = 0;
                // Values beyond the column infos count as hidden through isColumnHidden, so they
                // are dropped.
                for (ValueType value : series.getValues())
                {
                    String styleId = value.style;
                    // A value in a hidden column advances only sourceX, so the next visible value
                    // takes this target column.
                    if (isColumnHidden(result, sourceX))
                    {
                        sourceX += 1;
                        continue;
                    }
                    // A hidden value creates no cell, but the span handling below still runs and
                    // targetX still advances, so its column is left empty.
                    if (!value.hidden)
                    {
                        HSSFCell cell = row.createCell(targetX);
                        // The display text is preferred; raw is used only when there is no display
                        // text.
                        String cellText = value.display;
                        if (cellText == null)
                        {
                            cellText = value.raw;
                        }
                        String cellFormat = null;
                        boolean valueSet = false;
                        // Text starting with "@FORMULA:" (9 characters) is written as a formula;
                        // for example "@FORMULA:SUM(A1:A3)" sets the formula SUM(A1:A3).
                        if (cellText != null && cellText.startsWith("@FORMULA:"))
                        {
                            String formula = cellText.substring(9);
                            cell.setCellFormula(formula);
                            valueSet = true;
                        }
                        Double doubleValue = null;
                        // int and double values are written as numbers parsed from raw. A raw that
                        // does not parse is silently ignored, and the value falls through to the
                        // text branch.
                        if ("int".equals(value.type) || "double".equals(value.type))
                        {
                            try
                            {
                                doubleValue = Double.parseDouble(value.raw);
                                cell.setCellValue(doubleValue);
                                // A number format is taken from the display text only when one
                                // exists; otherwise the style gets a null format.
                                if (value.display != null)
                                {
                                    cellFormat = getFormatFromText(cellText, symbols);
                                }
                                cellText = value.raw;
                                valueSet = true;
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        // Text is written only when neither a formula nor a number was set. When
                        // cellText is still null, the cell keeps no value and gets only a style.
                        if (!valueSet)
                        {
                            if (value.display != null)
                            {
                                cellText = value.display;
                            }
                            if (cellText != null)
                            {
                                String leftPaddingText = "";
                                String leftPadding = styleHelper.get(styleId, "leftpadding");
                                if (leftPadding != null)
                                {
                                    // The leftpadding value is divided by 3 and rounded up into
                                    // spaces; for example "10" gives 3.33 and so 4 leading spaces.
                                    double padding = Double.parseDouble(leftPadding) / 3;
                                    for (int n = 0; n < padding; n++)
                                    {
                                        leftPaddingText = leftPaddingText + " ";
                                    }
                                }
                                // Literal backslash-n sequences in the text become real line
                                // breaks within the cell.
                                cellText = StringHelper.replace(cellText, "\\n", "\n");
                                HSSFRichTextString string = new HSSFRichTextString(leftPaddingText
                                        + cellText);
                                cell.setCellValue(string);
                                valueSet = true;
                            }
                        }
                        short alignment = HSSFCellStyle.ALIGN_LEFT;
                        short valignment = HSSFCellStyle.VERTICAL_TOP;
                        short fillPattern = HSSFCellStyle.SOLID_FOREGROUND;
                        short fillForegroundColor = HSSFColor.WHITE.index;
                        short rotation = 0;
                        short fontBoldWeight = HSSFFont.BOLDWEIGHT_NORMAL;
                        String fontName = "Arial";
                        short fontSize = DEFAULT_SIZE;
                        short fontColor = HSSFColor.BLACK.index;
                        // Header values are bold, centred when their series is a header row and
                        // left-aligned otherwise. Data values default to right alignment.
                        if (value.header)
                        {
                            alignment = series.header ? HSSFCellStyle.ALIGN_CENTER
                                    : HSSFCellStyle.ALIGN_LEFT;
                            fontBoldWeight = HSSFFont.BOLDWEIGHT_BOLD;
                        }
                        else
                        {
                            alignment = HSSFCellStyle.ALIGN_RIGHT;
                        }
                        // Rotated values are set to 90 degrees, which turns the text to read
                        // upward.
                        if (value.rotate)
                        {
                            rotation = 90;
                        }
                        // ALIGN
                        String align = styleHelper.get(styleId, "align");
                        if (align != null)
                        {
                            if (align.equalsIgnoreCase("left"))
                            {
                                alignment = HSSFCellStyle.ALIGN_LEFT;
                            }
                            else if (align.equalsIgnoreCase("center"))
                            {
                                alignment = HSSFCellStyle.ALIGN_CENTER;
                            }
                            else if (align.equalsIgnoreCase("right"))
                            {
                                alignment = HSSFCellStyle.ALIGN_RIGHT;
                            }
                        }
                        // VALIGN
                        String valign = styleHelper.get(styleId, "valign");
                        if (valign != null)
                        {
                            if (valign.equalsIgnoreCase("top"))
                            {
                                valignment = HSSFCellStyle.VERTICAL_TOP;
                            }
                            else if (valign.equalsIgnoreCase("middle"))
                            {
                                valignment = HSSFCellStyle.VERTICAL_CENTER;
                            }
                            else if (valign.equalsIgnoreCase("bottom"))
                            {
                                valignment = HSSFCellStyle.VERTICAL_BOTTOM;
                            }
                        }
                        // A background from the style id takes priority over the assertion colour.
                        // With an assertion of "++", "--" or "-" the cell is green, red or yellow.
                        // Any other assertion keeps the white solid fill.
                        String background = styleHelper.get(styleId, "background");
                        if (background != null)
                        {
                            fillPattern = HSSFCellStyle.SOLID_FOREGROUND;
                            fillForegroundColor = helper.decodeColor(background,
                                    HSSFColor.WHITE.index,
                                    wb.getCustomPalette());
                        }
                        else if (value.assertion != null)
                        {
                            fillPattern = HSSFCellStyle.SOLID_FOREGROUND;
                            if (value.assertion.equals("++"))
                            {
                                fillForegroundColor = HSSFColor.GREEN.index;
                            }
                            else if (value.assertion.equals("--"))
                            {
                                fillForegroundColor = HSSFColor.RED.index;
                            }
                            else if (value.assertion.equals("-"))
                            {
                                fillForegroundColor = HSSFColor.YELLOW.index;
                            }
                        }
                        String color = styleHelper.get(styleId, "color");
                        if (color != null)
                        {
                            fontColor = helper.decodeColor(color, HSSFColor.BLACK.index,
                                    wb.getCustomPalette());
                        }
                        String font = styleHelper.get(styleId, "font");
                        if (font != null)
                        {
                            fontName = font;
                        }
                        String weight = styleHelper.get(styleId, "weight");
                        if (weight != null)
                        {
                            if (weight.equalsIgnoreCase("bold"))
                            {
                                fontBoldWeight = HSSFFont.BOLDWEIGHT_BOLD;
                            }
                            else if (weight.equalsIgnoreCase("normal"))
                            {
                                fontBoldWeight = HSSFFont.BOLDWEIGHT_NORMAL;
                            }
                        }
                        String size = styleHelper.get(styleId, "size");
                        if (size != null)
                        {
                            // The size is parsed as a double and cut to a short, so "10.5" becomes
                            // 10 points.
                            fontSize = (short) Double.parseDouble(size);
                        }
                        // Border values are handed to the helper as raw style strings; a null
                        // means that side gets no border setting from here.
                        String leftBorder = styleHelper.get(styleId, "leftborder");
                        String rightBorder = styleHelper.get(styleId, "rightborder");
                        String topBorder = styleHelper.get(styleId, "topborder");
                        String bottomBorder = styleHelper.get(styleId, "bottomborder");
                        // A style is requested for every visible cell, built from the defaults and
                        // style-id overrides gathered above.
                        HSSFCellStyle style = helper.createStyle(wb, alignment, valignment,
                                fillPattern, fillForegroundColor,
                                rotation, topBorder, bottomBorder, leftBorder, rightBorder,
                                fontName, fontSize, fontBoldWeight, fontColor, dataFormat,
                                cellFormat);
                        cell.setCellStyle(style);
                    }
                    // Values covered by another cell's span (spanned) start no merge of their own.
                    // Only the cell that owns a span does.
                    if (!value.spanned)
                    {
                        short colspan = 1;
                        int rowspan = 1;
                        if (value.colspan != null)
                        {
                            // The column span is reduced by the run of hidden columns directly
                            // after this cell. For example, colspan 3 at column 0 with column 1
                            // hidden becomes 2.
                            colspan = (short) Double.parseDouble(value.colspan);
                            if (colspan > 0)
                            {
                                colspan -= countInvisibleColumns(result, sourceX + 1);
                            }
                        }
                        if (value.rowspan != null)
                        {
                            // sourceY already points to the next series here, so the row span is
                            // reduced by the run of hidden series right below. For example,
                            // rowspan 2 with the next series hidden becomes 1.
                            rowspan = (int) Double.parseDouble(value.rowspan);
                            if (rowspan > 0)
                            {
                                rowspan -= countInvisibleRows(result, sourceY);
                            }
                        }
                        if (colspan > 1 || rowspan > 1)
                        {
                            // The merge starts at row y, the current visible row, since y has not
                            // yet been advanced for this series.
                            int maxY = y + rowspan - 1;
                            int maxX = targetX + colspan - 1;
                            // firstShown is the first visible column after the hidden run. The
                            // loop then drops one target column for each further hidden column
                            // inside the span. In the colspan 3 example, firstShown is 2 and
                            // column 2 is visible, so the merge covers targetX and targetX + 1.
                            int firstShown = sourceX + 1 + countInvisibleColumns(result, sourceX + 1);
                            for (int n = firstShown; n < firstShown - 1 + colspan; n++)
                            {
                                if (isColumnHidden(result, n))
                                {
                                    maxX--;
                                }
                            }
                            sheet.addMergedRegion(new CellRangeAddress(
                                    y, maxY,
                                    targetX, maxX));
                        }
                    }
                    // Both indexes advance for covered and hidden values alike, so merged cells
                    // keep their column slots.
                    sourceX += 1;
                    targetX += 1;
                }
                y += 1;
            }
            return y;
        }
        else
        {
            return y;
        }
    }

    /**
     * Counts consecutive hidden series from index y, stopping at the first visible one or at
     * seriesCount.
     */
    private int countInvisibleRows(ResultType result, int y)
    {
        int count = 0;
        for (int yy = y; yy < result.seriesCount; yy++)
        {
            SeriesType s = result.getSeries().get(yy);
            if (!s.hidden)
            {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Counts consecutive hidden columns from index x, stopping at the first visible one or at
     * valueCount. It returns a short so it can be subtracted directly from a short colspan.
     */
    private short countInvisibleColumns(ResultType result, int x)
    {
        short count = 0;
        for (int xx = x; xx < result.valueCount; xx++)
        {
            ColumnInfoType s = result.getColumnInfos().get(xx);
            if (!s.hidden)
            {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * An index past the end of the column infos counts as hidden, so surplus values in a series
     * are never written.
     */
    private boolean isColumnHidden(ResultType result, int x)
    {
        if (x < result.getColumnInfos().size())
        {
            ColumnInfoType info = result.getColumnInfos().get(x);
            return info.hidden;
        }
        return true;
    }

    /**
     * Returns true when pos is at or beyond seriesCount, or when every series from pos onward is
     * hidden.
     */
    private boolean isFollowingSeriesAreInvisible(ResultType result, int pos)
    {
        for (int n = pos; n < result.seriesCount; n++)
        {
            if (!result.series.get(n).hidden)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A code such as "de_CH" gives language "de" and country "CH", and "fr" gives language only.
     * Null, or a code that splits into a part count other than 1 or 2, falls back to the
     * constructor locale.
     */
    private Locale parseLocale(String localeCode)
    {
        Locale locale = _locale;
        if (localeCode != null)
        {
            String[] localeCodes = StringHelper.splitString(localeCode, "_");
            if (localeCodes.length == 1)
            {
                locale = new Locale(localeCodes[0]);
            }
            else if (localeCodes.length == 2)
            {
                locale = new Locale(localeCodes[0], localeCodes[1]);
            }
        }
        return locale;
    }

    /**
     * Builds an Excel number format pattern from a displayed number, using the locale's separators
     * to read it. For example, with grouping '.' and decimal ',', "1.234,50" gives "#,##0.00" and
     * "0,5" gives "0.0". Characters that are not digits, separators or the percent sign, such as
     * currency symbols and minus signs, are dropped.
     */
    public String getFormatFromText(String text, DecimalFormatSymbols symbols)
    {
        char thousandsDelimiter = symbols.getGroupingSeparator();
        char fractionDelimiter = symbols.getDecimalSeparator();
        char zeroDigit = symbols.getZeroDigit();
        char percent = symbols.getPercent();

        StringBuffer buffer = new StringBuffer();
        boolean onlyZeros = true;
        boolean afterFractionDelimiter = false;
        // nc is the next character, or 0 at the end of the text. It marks the digit just before
        // the decimal separator, which must become a required '0'.
        for (int n = 0; n < text.length(); n++)
        {
            char c = text.charAt(n);
            char nc = 0;
            if (n < text.length() - 1)
            {
                nc = text.charAt(n + 1);
            }
            // Leading zeros stay as zero digits. Once a non-zero digit has been seen, a later '0'
            // is treated like any other digit.
            if (c == '0' && onlyZeros)
            {
                buffer.append(zeroDigit);
            }
            else if (Character.isDigit(c))
            {
                // Digits after the decimal separator, and the one just before it, become '0'
                // (always shown); other integer digits become '#' (optional).
                if (afterFractionDelimiter || nc == fractionDelimiter)
                {
                    buffer.append('0');
                }
                else
                {
                    buffer.append('#');
                }
                if (onlyZeros && c != zeroDigit)
                {
                    onlyZeros = false;
                }
            }
            else if (c == fractionDelimiter)
            {
                buffer.append('.');
                afterFractionDelimiter = true;
            }
            else if (c == thousandsDelimiter)
            {
                // The locale's separators are mapped to ',' and '.', the separators the Excel
                // format pattern itself uses.
                buffer.append(',');
            }
            else if (c == percent)
            {
                // For example "12%" gives "##%": both digits become '#' and the percent sign is
                // copied.
                buffer.append(percent);
            }
        }
        return buffer.toString();
    }

}
