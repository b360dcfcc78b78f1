/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * An RGB colour with the 16 HTML colour names.
 */
public class Color {
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color BLUE = new Color(0, 0, 255);
	public static final Color CYAN = new Color(0, 255, 255);
	public static final Color GRAY = new Color(128, 128, 128);
	public static final Color GREEN = new Color(0, 128, 0);
	public static final Color LIME = new Color(0, 255, 0);
	public static final Color MAGENTA = new Color(255, 0, 255);
	public static final Color MAROON = new Color(128, 0, 0);
	public static final Color NAVY = new Color(0, 0, 128);
	public static final Color OLIVE = new Color(128, 128, 0);
	public static final Color PURPLE = new Color(128, 0, 128);
	public static final Color RED = new Color(255, 0, 0);
	public static final Color SILVER = new Color(192, 192, 192);
	public static final Color TEAL = new Color(0, 128, 128);
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color YELLOW = new Color(255, 255, 0);

	private final int red;
	private final int green;
	private final int blue;

	public Color(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o).red == red && ((Color) o).green == green && ((Color) o).blue == blue;
	}

	@Override
	public int hashCode() {
		return (red << 16) | (green << 8) | blue;
	}

	/**
	 * Callers use it in cache keys.
	 */
	@Override
	public String toString() {
		return "Color[" + red + "," + green + "," + blue + "]";
	}

	java.awt.Color toAwt() {
		return new java.awt.Color(red, green, blue);
	}
}
