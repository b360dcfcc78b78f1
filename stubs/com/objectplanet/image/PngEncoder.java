/*
 * Stand-in for objectplanet's PNG encoder (com.objectplanet.image.PngEncoder, EasyCharts), written from
 * EasyChartServlet and GeoChartServlet: new PngEncoder().encode(image, out) writes the image as PNG
 * (through ImageIO).
 */
package com.objectplanet.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PngEncoder {

	public void encode(Image image, OutputStream out) throws IOException {
		BufferedImage buffered;
		if (image instanceof BufferedImage)
			buffered = (BufferedImage) image;
		else {
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			if (w <= 0 || h <= 0)
				throw new IOException("Image not loaded");
			buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = buffered.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		if (!ImageIO.write(buffered, "png", out))
			throw new IOException("No PNG writer");
	}
}
