/*
 * Renders the text request parameter as a GIF image using TextRotator, with a chosen font, size,
 * style and color, and sends it with cache headers. A conditional request that checkModified
 * reports as current ends before any drawing.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.util.color.ColorHelper;
import de.dorlevex.util.graphics.TextRotator;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TextServlet extends BasicServlet
	{
	public TextServlet()
		{
		super();
		}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
		try
			{
			if (CacheControl.checkModified(request, response, null))
				return;
			CacheControl.addCacheHeaders(request, response, null);

			String text = request.getParameter("text");

			String colorText = request.getParameter("color");
			// Color parsing is left to ColorHelper, with black as the fallback.
			Color color = ColorHelper.decodeColor(colorText, Color.BLACK);

			double fontSize = 12;
			String fontSizeText = request.getParameter("size");
			if (fontSizeText != null)
				fontSize = Double.parseDouble(fontSizeText);

			// Bold is the default, and unknown style values keep it; for example, style=underline
			// draws bold text.
			int style = Font.BOLD;
			String styleText = request.getParameter("style");
			if (styleText != null)
				{
				if (styleText.equalsIgnoreCase("bold"))
					style = Font.BOLD;
				else if (styleText.equalsIgnoreCase("plain"))
					style = Font.PLAIN;
				else if (styleText.equalsIgnoreCase("italic"))
					style = Font.ITALIC;
				}

			String fontName = request.getParameter("font");
			if (fontName == null)
				fontName = "Helvetica";

			Font font = new Font(fontName, style, (int) fontSize);
			byte[] data = TextRotator.createRotatedTextGif(font, color, text);

			response.setContentType("image/gif");
			send(request, response, data);
			}
		catch (Exception e)
			{
			throw new ServletException(e);
			}
		}
	}
