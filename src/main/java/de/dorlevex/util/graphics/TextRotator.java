package de.dorlevex.util.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws a text turned by 90 degrees (read from bottom to top) as a GIF, e.g. for vertical column
 * titles in HTML.
 */
public class TextRotator {

	/**
	 * The GIF is as wide as a line of the font and as high as the text; the background is
	 * transparent.
	 */
	public static byte[] createRotatedTextGif(Font font, Color color, String text) throws IOException {
		if (text == null) {
			text = "";
		}
		FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D bounds = font.getStringBounds(text, context);
		LineMetrics metrics = font.getLineMetrics(text.length() == 0 ? "X" : text, context);
		int width = Math.max(1, (int) Math.ceil(metrics.getHeight()));
		int height = Math.max(1, (int) Math.ceil(bounds.getWidth()));

		// index 0 is transparent, the others blend the text colour into white
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		for (int n = 1; n < 256; n++) {
			double share = (n - 1) / 254.0;
			r[n] = (byte) Math.round(255 + (color.getRed() - 255) * share);
			g[n] = (byte) Math.round(255 + (color.getGreen() - 255) * share);
			b[n] = (byte) Math.round(255 + (color.getBlue() - 255) * share);
		}
		IndexColorModel model = new IndexColorModel(8, 256, r, g, b, 0);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);

		// the text is drawn into a grey mask first, then mapped to the palette
		BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D graphics = mask.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setColor(Color.WHITE);
		graphics.setFont(font);
		graphics.rotate(-Math.PI / 2);
		graphics.drawString(text, (float) -height, metrics.getAscent());
		graphics.dispose();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int level = mask.getRaster().getSample(x, y, 0);
				int index = level == 0 ? 0 : 1 + level * 254 / 255;
				image.getRaster().setSample(x, y, 0, index);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "gif", out)) {
			throw new IOException("No GIF writer available");
		}
		return out.toByteArray();
	}
}
