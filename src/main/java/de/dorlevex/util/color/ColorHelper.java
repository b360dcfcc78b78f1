package de.dorlevex.util.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts between colours and their HTML texts: the 16 HTML colour names (plus a few common
 * ones) and "#rrggbb".
 */
public class ColorHelper {

	private static final Map<String, Color> NAMES = new HashMap<String, Color>();

	static {
		NAMES.put("black", Color.BLACK);
		NAMES.put("silver", new Color(0xC0C0C0));
		NAMES.put("gray", new Color(0x808080));
		NAMES.put("grey", new Color(0x808080));
		NAMES.put("white", Color.WHITE);
		NAMES.put("maroon", new Color(0x800000));
		NAMES.put("red", Color.RED);
		NAMES.put("purple", new Color(0x800080));
		NAMES.put("fuchsia", Color.MAGENTA);
		NAMES.put("magenta", Color.MAGENTA);
		NAMES.put("green", new Color(0x008000));
		NAMES.put("lime", new Color(0x00FF00));
		NAMES.put("olive", new Color(0x808000));
		NAMES.put("yellow", Color.YELLOW);
		NAMES.put("navy", new Color(0x000080));
		NAMES.put("blue", Color.BLUE);
		NAMES.put("teal", new Color(0x008080));
		NAMES.put("aqua", Color.CYAN);
		NAMES.put("cyan", Color.CYAN);
		NAMES.put("orange", new Color(0xFFA500));
		NAMES.put("pink", new Color(0xFFC0CB));
		NAMES.put("darkgray", Color.DARK_GRAY);
		NAMES.put("lightgray", Color.LIGHT_GRAY);
	}

	/**
	 * Decodes a colour name (case-insensitive) or hex text "#rrggbb", "rrggbb" or "#rgb". Null,
	 * empty, "transparent" or unknown texts give the default colour.
	 */
	public static Color decodeColor(String text, Color defaultColor) {
		if (text == null) {
			return defaultColor;
		}
		text = text.trim();
		Color named = NAMES.get(text.toLowerCase(Locale.ENGLISH));
		if (named != null) {
			return named;
		}
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		if (text.length() == 3) {
			text = new StringBuilder().append(text.charAt(0)).append(text.charAt(0)).append(text.charAt(1))
					.append(text.charAt(1)).append(text.charAt(2)).append(text.charAt(2)).toString();
		}
		if (text.length() != 6) {
			return defaultColor;
		}
		try {
			return new Color(Integer.parseInt(text, 16));
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}

	/**
	 * The HTML text "#RRGGBB" of a colour; null gives null.
	 */
	public static String codeColor(Color color) {
		if (color == null) {
			return null;
		}
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}
