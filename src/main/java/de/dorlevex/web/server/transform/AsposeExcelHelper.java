/*
 * Caches Aspose Cells styles and fonts so that equal formatting requests reuse one object, and
 * turns colour names or hex strings into Color values. createStyle builds a text key from all its
 * arguments and creates and configures a workbook style only when that key is new. It gets the
 * font through createFont, which caches the same way. Border colours go through decodeColor, which
 * matches a fixed list of names and otherwise hands hex text to findNearestColor, which may write
 * new colours into the workbook palette. The keys hold no reference to a workbook, so a style is
 * created only for the workbook passed on the first call with that key.
 */
package de.dorlevex.web.server.transform;

import com.aspose.cells.Color;
import com.aspose.cells.Font;
import com.aspose.cells.Palette;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;

import java.util.HashMap;
import java.util.Map;

class AsposeExcelHelper {
    /**
     * Next palette slot to fill. findNearestColor decrements before writing, so the slots are
     * filled from 54 down to 0, and once the counter reaches 0 no more colours are written.
     */
    private int colorIndex = 55;
    /**
     * Style cache keyed by the comma-joined arguments of createStyle.
     */
    private Map<String, Style> styles = new HashMap<>();
    /**
     * Font cache keyed by name, bold flag, size and colour.
     */
    private Map<String, Font> fonts = new HashMap<>();

    public AsposeExcelHelper() {
    }
    
    protected Style createStyle(
            Workbook wb,
            short alignment,
            short vAlignment,
            short fillPattern,
            Color fillForegroundColor,
            int rotation,
            String borderTop,
            String borderBottom,
            String borderLeft,
            String borderRight,
            String fontName,
            int fontSize,
            boolean fontBoldWeight,
            Color color,
            String cellFormat) {
        // Each argument enters the key through its string form, with null written as "null", so
        // calls that differ in any argument get separate styles.
        String key =
            alignment + "," +
            vAlignment + "," +
            fillPattern + "," +
            fillForegroundColor + "," +
            rotation + "," +
            borderTop + "," +
            borderBottom + "," +
            borderLeft + "," +
            borderRight + "," +
            cellFormat + ", " +
            fontName + ", " +
            fontSize + ", " +
            fontBoldWeight + "," +
            color;
        Style s = styles.get(key);
        if(s == null) {
            // The style is cached before it is configured; the map holds the same object, so the
            // settings below reach the cached entry too.
            s = wb.createStyle();
            styles.put(key, s);
            s.setHAlignment(alignment);
            s.setVAlignment(vAlignment);
            s.setPatternStyle(fillPattern);
            s.setColor(fillForegroundColor);
            s.setRotation(rotation);
            // Text wrapping is switched on for every style created here, whatever the arguments.
            s.setTextWrapped(true);
            // Border indices: 0 = left, 1 = right, 2 = top, 3 = bottom; line style 1
            if(borderTop != null) {
                s.setBorderLine(2, 1);
                // Black is the fallback, so a colour name that cannot be decoded still gives a
                // black border line.
                s.setBorderColor(2, decodeColor(borderTop, Color.BLACK, wb.getPalette()));
            }
            if(borderBottom != null) {
                s.setBorderLine(3, 1);
                s.setBorderColor(3, decodeColor(borderBottom, Color.BLACK, wb.getPalette()));
            }
            if(borderLeft != null) {
                s.setBorderLine(0, 1);
                s.setBorderColor(0, decodeColor(borderLeft, Color.BLACK, wb.getPalette()));
            }
            if(borderRight != null) {
                s.setBorderLine(1, 1);
                s.setBorderColor(1, decodeColor(borderRight, Color.BLACK, wb.getPalette()));
            }
            // Fonts have their own cache, so styles that differ only in alignment, fill or borders
            // share one Font object.
            s.setFont(createFont(wb, fontName, fontSize, fontBoldWeight, color));
            // Without a format string no custom number format is set.
            if(cellFormat != null) {
                s.setCustom(cellFormat);
            }
        }
        return s;
    }
    
    private Font createFont(
            Workbook wb,
            String fontName,
            int fontSize,
            boolean bold,
            Color color) {
        String key = fontName + "," + bold + "," + fontSize + "," + color;
        Font f = fonts.get(key);
        if(f == null) {
            f = new Font();
            fonts.put(key, f);
            f.setName(fontName);
            f.setBold(bold);
            f.setSize(fontSize);
            f.setColor(color);
        }
        return f;
    }

    /**
     * Returns the default for null, matches 16 colour names case-insensitively, and otherwise
     * parses hex only when a palette is given. Any exception from parsing, for example on a name
     * such as "orange" that is not hex, is printed and answered with the default.
     */
    protected Color decodeColor(String color, Color defaultColor, Palette palette) {
        if(color == null)
            return defaultColor;
        if(color.equalsIgnoreCase("black"))
            return Color.BLACK;
        if(color.equalsIgnoreCase("blue"))
            return Color.BLUE;
        if(color.equalsIgnoreCase("cyan"))
            return Color.CYAN;
        if(color.equalsIgnoreCase("gray"))
            return Color.GRAY;
        if(color.equalsIgnoreCase("green"))
            return Color.GREEN;
        if(color.equalsIgnoreCase("lime"))
            return Color.LIME;
        if(color.equalsIgnoreCase("magenta"))
            return Color.MAGENTA;
        if(color.equalsIgnoreCase("maroon"))
            return Color.MAROON;
        if(color.equalsIgnoreCase("navy"))
            return Color.NAVY;
        if(color.equalsIgnoreCase("olive"))
            return Color.OLIVE;
        if(color.equalsIgnoreCase("purple"))
            return Color.PURPLE;
        if(color.equalsIgnoreCase("red"))
            return Color.RED;
        if(color.equalsIgnoreCase("silver"))
            return Color.SILVER;
        if(color.equalsIgnoreCase("teal"))
            return Color.TEAL;
        if(color.equalsIgnoreCase("white"))
            return Color.WHITE;
        if(color.equalsIgnoreCase("yellow"))
            return Color.YELLOW;
        if(palette != null) {
            try {
                return findNearestColor(color, palette);
            } catch(Throwable e) {
                System.out.println("Color " + color + " not decodeable");
                return defaultColor;
            }
        }
        return defaultColor;
    }

    /**
     * Accepts "RRGGBB" with an optional "#" and surrounding whitespace, e.g. "#FF8000" gives
     * r=255, g=128, b=0. An exact palette match is reused. Otherwise the colour overwrites the
     * next slot below 55, or, once no slot is left, the nearest palette colour is used.
     */
    private Color findNearestColor(String color, Palette palette) {
        // The value is parsed as a long and masked to 24 bits, so extra leading digits are
        // dropped: "1FF8000" gives the same r=255, g=128, b=0 as "FF8000".
        color = color.trim();
        if(color.startsWith("#"))
            color = color.substring(1);
        long rgb = Long.parseLong(color, 16);
        int r = (int)(0xFF & (rgb >> 16));
        int g = (int)(0xFF & (rgb >> 8));
        int b = (int)(0xFF & (rgb >> 0));
        // An exact match returns the existing palette colour and uses no free slot.
        for(Color c : palette.getColors()) {
            if(c.getRed() == r && c.getGreen() == g && c.getBlue() == b)
                return c;
        }
        if(colorIndex <= 0)
            return nearestPaletteColor(r, g, b, palette);
        colorIndex--;
        Color c = new Color(r, g, b);
        palette.setColor(colorIndex, c);
        return c;
    }

    /**
     * Picks the palette colour with the smallest squared RGB distance; on a tie the earlier entry
     * wins, and an empty palette gives black. Example: r=250, g=5, b=5 against pure red (255, 0,
     * 0) gives 25 + 25 + 25 = 75.
     */
    private static Color nearestPaletteColor(int r, int g, int b, Palette palette) {
        Color best = Color.BLACK;
        long bestDist = Long.MAX_VALUE;
        for(Color c : palette.getColors()) {
            long dr = c.getRed() - r;
            long dg = c.getGreen() - g;
            long db = c.getBlue() - b;
            long dist = dr * dr + dg * dg + db * db;
            if(dist < bestDist) {
                bestDist = dist;
                best = c;
            }
        }
        return best;
    }
}
