package de.dorlevex.util.graphics;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures a text in pixels for layout on the server (works headless). Without rotation the text
 * is wrapped at blanks to the available width (0 = no wrapping); a rotated text is one line turned
 * by 90 degrees, so its width is the line height and its height the text length.
 */
public class TextSizeDetector {

	private static final FontRenderContext CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

	private int width;
	private int height;
	private int lines;
	private int neededWidth;

	/**
	 * @param fontName a font name; of a CSS list ("Arial, Helvetica") the first one is taken
	 * @param availableWidth width to wrap at, 0 for none
	 */
	public TextSizeDetector(String text, String fontName, int size, boolean bold, boolean rotate, int availableWidth) {
		if (text == null) {
			text = "";
		}
		Font font = new Font(cleanFontName(fontName), bold ? Font.BOLD : Font.PLAIN, size);
		int lineHeight = (int) Math.ceil(font.getLineMetrics("Xg", CONTEXT).getHeight());
		int textWidth = measure(font, text);
		if (rotate) {
			width = lineHeight;
			height = textWidth;
			lines = 1;
			neededWidth = lineHeight;
			return;
		}
		width = textWidth;
		height = lineHeight;
		List<String> wrapped = wrap(font, text, availableWidth);
		lines = wrapped.size();
		neededWidth = 0;
		for (String line : wrapped) {
			neededWidth = Math.max(neededWidth, measure(font, line));
		}
	}

	/**
	 * Width of the text in one line.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Height of one line.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Number of lines after wrapping.
	 */
	public int getLines() {
		return lines;
	}

	/**
	 * Width of the widest wrapped line; above the available width only for a word that does not
	 * fit alone.
	 */
	public int getNeededWidth() {
		return neededWidth;
	}

	private static int measure(Font font, String text) {
		if (text.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(font.getStringBounds(text, CONTEXT).getWidth());
	}

	private static List<String> wrap(Font font, String text, int availableWidth) {
		List<String> result = new ArrayList<String>();
		if (availableWidth <= 0 || measure(font, text) <= availableWidth) {
			result.add(text);
			return result;
		}
		String line = null;
		for (String word : text.split(" ")) {
			String candidate = line == null ? word : line + " " + word;
			if (line != null && measure(font, candidate) > availableWidth) {
				result.add(line);
				line = word;
			} else {
				line = candidate;
			}
		}
		result.add(line);
		return result;
	}

	private static String cleanFontName(String fontName) {
		if (fontName == null) {
			return Font.SANS_SERIF;
		}
		int index = fontName.indexOf(',');
		if (index != -1) {
			fontName = fontName.substring(0, index);
		}
		fontName = fontName.replace("'", "").replace("\"", "").trim();
		return fontName.length() == 0 ? Font.SANS_SERIF : fontName;
	}
}
