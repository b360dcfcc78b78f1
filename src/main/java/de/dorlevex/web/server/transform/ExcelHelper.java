/*
 * Builds HSSF cell styles, fonts and data formats for a workbook and caches them, and turns colour
 * names or hex RGB strings into palette indexes. createStyle is the entry point. It first looks up
 * a string key made from its arguments. On a miss it creates a style, gets or creates the matching
 * font through createFont, decodes border colours through decodeColor and resolves the number
 * format through createFormat. The caches and the custom colour counter belong to the instance and
 * are not keyed by workbook, so one helper should serve a single workbook.
 */
package de.dorlevex.web.server.transform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

class ExcelHelper {
  /**
   * The next free custom palette slot. It is decremented before use, so the first unmatched RGB
   * colour is stored in the highest slot that no named colour uses, and so on downward.
   */
  private short colorIndex = 64;
  /** Palette slots returned by decodeColor for colour names; these are never overwritten. */
  private static final Set<Short> NAMED_INDEXES = new HashSet<Short>(Arrays.asList(new Short[] {
      HSSFColor.AQUA.index, HSSFColor.BLACK.index, HSSFColor.BLUE.index,
      HSSFColor.BLUE_GREY.index, HSSFColor.BRIGHT_GREEN.index, HSSFColor.BROWN.index,
      HSSFColor.DARK_BLUE.index, HSSFColor.DARK_GREEN.index, HSSFColor.DARK_RED.index,
      HSSFColor.DARK_TEAL.index, HSSFColor.DARK_YELLOW.index, HSSFColor.GOLD.index,
      HSSFColor.GREEN.index, HSSFColor.GREY_25_PERCENT.index, HSSFColor.GREY_40_PERCENT.index,
      HSSFColor.GREY_50_PERCENT.index, HSSFColor.GREY_80_PERCENT.index, HSSFColor.INDIGO.index,
      HSSFColor.LAVENDER.index, HSSFColor.LIGHT_BLUE.index, HSSFColor.LIGHT_GREEN.index,
      HSSFColor.LIGHT_ORANGE.index, HSSFColor.LIGHT_TURQUOISE.index,
      HSSFColor.LIGHT_YELLOW.index, HSSFColor.LIME.index, HSSFColor.MAROON.index,
      HSSFColor.OLIVE_GREEN.index, HSSFColor.ORANGE.index, HSSFColor.ORCHID.index,
      HSSFColor.PALE_BLUE.index, HSSFColor.PINK.index, HSSFColor.PLUM.index,
      HSSFColor.RED.index, HSSFColor.ROSE.index, HSSFColor.ROYAL_BLUE.index,
      HSSFColor.SEA_GREEN.index, HSSFColor.SKY_BLUE.index, HSSFColor.TAN.index,
      HSSFColor.TEAL.index, HSSFColor.TURQUOISE.index, HSSFColor.VIOLET.index,
      HSSFColor.WHITE.index, HSSFColor.YELLOW.index }));
  /**
   * Styles already created, keyed by the comma-joined createStyle arguments; the HSSFDataFormat
   * object itself is not part of the key.
   */
  private Map<String, HSSFCellStyle> styles = new HashMap<String, HSSFCellStyle>();
  /**
   * Fonts already created, keyed by name, bold weight, point size and colour index.
   */
  private Map<String, HSSFFont> fonts = new HashMap<String, HSSFFont>();
  /**
   * Maps a format pattern string to the workbook's data format index; createFormat fills it.
   */
  private Map<String, Short> cellFormats = new HashMap<String, Short>();

  public ExcelHelper() {
  }

  /**
   * Returns a style with wrapping on and the given alignment, fill, rotation and font. Every call
   * with equal arguments returns the same instance, so a returned style must not be changed for
   * one cell only. Each non-null border string turns on a thin border on that side, coloured
   * through decodeColor with black as fallback. A null cellFormat leaves the data format unset.
   */
  protected HSSFCellStyle createStyle(HSSFWorkbook wb, short alignment, short vAlignment,
      short fillPattern, short fillForegroundColor, short rotation, String borderTop,
      String borderBottom, String borderLeft, String borderRight, String fontName, short fontSize,
      short fontBoldWeight, short color, HSSFDataFormat format, String cellFormat) {
    // first check, if cellstyle exists
    String key = alignment + "," + vAlignment + "," + fillPattern + "," + fillForegroundColor + ","
        + rotation + "," + borderTop + "," + borderBottom + "," + borderLeft + "," + borderRight
        + "," + cellFormat + ", " + fontName + ", " + fontSize + ", " + fontBoldWeight + "," + color;
    HSSFCellStyle style = styles.get(key);

    if (style != null)
      return style;

    style = wb.createCellStyle();
    styles.put(key, style);
    style.setAlignment(alignment);
    style.setVerticalAlignment(vAlignment);
    style.setFillPattern(fillPattern);
    style.setFillForegroundColor(fillForegroundColor);
    style.setRotation(rotation);
    // Every style wraps text; no argument controls this.
    style.setWrapText(true);

    if (borderTop != null) {
      style.setBorderTop(HSSFCellStyle.BORDER_THIN);
      // A border colour that is neither a known name nor valid hex gives black here, not an error.
      style.setTopBorderColor(decodeColor(borderTop, HSSFColor.BLACK.index, wb.getCustomPalette()));
    }

    if (borderBottom != null) {
      style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      style.setBottomBorderColor(decodeColor(borderBottom, HSSFColor.BLACK.index,
          wb.getCustomPalette()));
    }

    if (borderLeft != null) {
      style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      style.setLeftBorderColor(decodeColor(borderLeft, HSSFColor.BLACK.index,
          wb.getCustomPalette()));
    }

    if (borderRight != null) {
      style.setBorderRight(HSSFCellStyle.BORDER_THIN);
      style.setRightBorderColor(decodeColor(borderRight, HSSFColor.BLACK.index,
          wb.getCustomPalette()));
    }

    // Styles with equal font arguments share one workbook font.
    style.setFont(createFont(wb, fontName, fontSize, fontBoldWeight, color));

    // format is only used on this path, so it may be null when cellFormat is null.
    if (cellFormat != null)
      style.setDataFormat(createFormat(wb, format, cellFormats, cellFormat));

    return style;

  }

  /**
   * Uses the same lookup-then-create pattern as createStyle. The size goes to
   * setFontHeightInPoints, so it is in points.
   */
  private HSSFFont createFont(HSSFWorkbook wb, String fontName, short fontSize,
      short fontBoldWeight, short color) {

    // first check, if font exists
    String key = fontName + "," + fontBoldWeight + "," + fontSize + "," + color;
    HSSFFont font = fonts.get(key);

    if (font != null)
      return font;

    font = wb.createFont();
    fonts.put(key, font);
    font.setFontName(fontName);
    font.setBoldweight(fontBoldWeight);
    font.setFontHeightInPoints(fontSize);
    font.setColor(color);

    return font;
  }

  /**
   * Resolves a colour in three steps. Null gives defaultColor. One of the listed names, compared
   * ignoring case, gives its fixed HSSF index. Anything else is read as hex RGB through
   * findNearestColor, but only when a palette is given. With a null palette only names are
   * recognised. A string that fails to parse, such as "lightgray", falls back to defaultColor.
   */
  protected short decodeColor(String color, short defaultColor, HSSFPalette palette) {
    if (color == null)
      return defaultColor;

    if (color.equalsIgnoreCase("aqua")) {
      return HSSFColor.AQUA.index;
    }
    if (color.equalsIgnoreCase("black")) {
      return HSSFColor.BLACK.index;
    }
    if (color.equalsIgnoreCase("blue")) {
      return HSSFColor.BLUE.index;
    }
    if (color.equalsIgnoreCase("blue_grey")) {
      return HSSFColor.BLUE_GREY.index;
    }
    if (color.equalsIgnoreCase("bright_green")) {
      return HSSFColor.BRIGHT_GREEN.index;
    }
    if (color.equalsIgnoreCase("brown")) {
      return HSSFColor.BROWN.index;
    }
    if (color.equalsIgnoreCase("dark_blue")) {
      return HSSFColor.DARK_BLUE.index;
    }
    if (color.equalsIgnoreCase("dark_green")) {
      return HSSFColor.DARK_GREEN.index;
    }
    if (color.equalsIgnoreCase("dark_red")) {
      return HSSFColor.DARK_RED.index;
    }
    if (color.equalsIgnoreCase("dark_teal")) {
      return HSSFColor.DARK_TEAL.index;
    }
    if (color.equalsIgnoreCase("dark_yellow")) {
      return HSSFColor.DARK_YELLOW.index;
    }
    if (color.equalsIgnoreCase("gold")) {
      return HSSFColor.GOLD.index;
    }
    if (color.equalsIgnoreCase("green")) {
      return HSSFColor.GREEN.index;
    }
    if (color.equalsIgnoreCase("grey_25_percent")) {
      return HSSFColor.GREY_25_PERCENT.index;
    }
    if (color.equalsIgnoreCase("grey_40_percent")) {
      return HSSFColor.GREY_40_PERCENT.index;
    }
    if (color.equalsIgnoreCase("grey_50_percent")) {
      return HSSFColor.GREY_50_PERCENT.index;
    }
    if (color.equalsIgnoreCase("grey_80_percent")) {
      return HSSFColor.GREY_80_PERCENT.index;
    }
    if (color.equalsIgnoreCase("indigo")) {
      return HSSFColor.INDIGO.index;
    }
    if (color.equalsIgnoreCase("lavender")) {
      return HSSFColor.LAVENDER.index;
    }
    if (color.equalsIgnoreCase("light_blue")) {
      return HSSFColor.LIGHT_BLUE.index;
    }
    if (color.equalsIgnoreCase("light_green")) {
      return HSSFColor.LIGHT_GREEN.index;
    }
    if (color.equalsIgnoreCase("light_orange")) {
      return HSSFColor.LIGHT_ORANGE.index;
    }
    if (color.equalsIgnoreCase("light_turquoise")) {
      return HSSFColor.LIGHT_TURQUOISE.index;
    }
    if (color.equalsIgnoreCase("light_yellow")) {
      return HSSFColor.LIGHT_YELLOW.index;
    }
    if (color.equalsIgnoreCase("lime")) {
      return HSSFColor.LIME.index;
    }
    if (color.equalsIgnoreCase("marron")) {
      return HSSFColor.MAROON.index;
    }
    if (color.equalsIgnoreCase("olive_green")) {
      return HSSFColor.OLIVE_GREEN.index;
    }
    if (color.equalsIgnoreCase("orange")) {
      return HSSFColor.ORANGE.index;
    }
    if (color.equalsIgnoreCase("orchid")) {
      return HSSFColor.ORCHID.index;
    }
    if (color.equalsIgnoreCase("pale_blue")) {
      return HSSFColor.PALE_BLUE.index;
    }
    if (color.equalsIgnoreCase("pink")) {
      return HSSFColor.PINK.index;
    }
    if (color.equalsIgnoreCase("plum")) {
      return HSSFColor.PLUM.index;
    }
    if (color.equalsIgnoreCase("red")) {
      return HSSFColor.RED.index;
    }
    if (color.equalsIgnoreCase("rose")) {
      return HSSFColor.ROSE.index;
    }
    if (color.equalsIgnoreCase("royal_blue")) {
      return HSSFColor.ROYAL_BLUE.index;
    }
    if (color.equalsIgnoreCase("sea_green")) {
      return HSSFColor.SEA_GREEN.index;
    }
    if (color.equalsIgnoreCase("sky_blue")) {
      return HSSFColor.SKY_BLUE.index;
    }
    if (color.equalsIgnoreCase("tan")) {
      return HSSFColor.TAN.index;
    }
    if (color.equalsIgnoreCase("teal")) {
      return HSSFColor.TEAL.index;
    }
    if (color.equalsIgnoreCase("TURQUOISE")) {
      return HSSFColor.TURQUOISE.index;
    }
    if (color.equalsIgnoreCase("VIOLET")) {
      return HSSFColor.VIOLET.index;
    }
    if (color.equalsIgnoreCase("WHITE")) {
      return HSSFColor.WHITE.index;
    }
    if (color.equalsIgnoreCase("YELLOW")) {
      return HSSFColor.YELLOW.index;
    }
    if (palette != null) {
      try {
        // decode the color as hex RGB value, optionally prefixed with #
        return findNearestColor(color, palette);
      } catch (Throwable e) {
        // not decodable, use the default color
      }
    }

    // Reached for a null palette or a string findNearestColor could not parse.
    return defaultColor;
  }

  /**
   * findColor returns only an exact RGB match. When there is none, a free palette slot is
   * overwritten with the colour, or the closest palette colour is used once no slot is free.
   */
  private short findNearestColor(String color, HSSFPalette palette) {
    // Trimming and dropping a leading '#' make "#FF8000", "FF8000" and " ff8000 " parse alike.
    color = color.trim();
    if (color.startsWith("#"))
      color = color.substring(1);

    // Example: "FF8000" gives 0xFF8000, so r = 0xFF (held as -1 in the signed byte), g = 0x80
    // (-128) and b = 0. Digits above the lowest six are masked away below. A value beyond the long
    // range throws NumberFormatException, which decodeColor catches.
    long rgb = Long.parseLong(color, 16);

    byte r = (byte) ((rgb >> 16) & 0xFF); // The Red Part
    byte g = (byte) ((rgb >> 8) & 0xFF); // The Green Part
    byte b = (byte) ((rgb >> 0) & 0xFF); // The Blue Part

    // An exact match may be a named colour or a colour that this helper stored earlier.
    HSSFColor hssfColor = palette.findColor(r, g, b);
    if (hssfColor != null)
      return hssfColor.getIndex();

    // Each new unmatched colour claims the next lower slot not used by a named colour. A colour
    // that is requested again is found by findColor above and does not use another slot.
    while (colorIndex > HSSFColor.BLACK.index) {
      colorIndex--;
      if (!NAMED_INDEXES.contains(colorIndex)) {
        palette.setColorAtIndex(colorIndex, r, g, b);
        return colorIndex;
      }
    }
    // Once the counter has fallen to BLACK's index, every unnamed slot from 63 downward has been
    // overwritten, so the closest existing palette colour is returned instead.
    return palette.findSimilarColor(r, g, b).getIndex();
  }

  /**
   * Maps a format pattern to its index and calls format.getFormat only the first time a pattern is
   * seen. getFormat returns the workbook's index for a known pattern and registers a new one
   * otherwise. The cache map is a parameter; createStyle passes the cellFormats field.
   */
  private short createFormat(HSSFWorkbook wb, HSSFDataFormat format,
      Map<String, Short> cellFormats, String cellFormat) {
    Short formatNum = cellFormats.get(cellFormat);
    if (formatNum == null) {
      formatNum = new Short(format.getFormat(cellFormat));
      cellFormats.put(cellFormat, formatNum);
    }

    return formatNum.shortValue();
  }
}
