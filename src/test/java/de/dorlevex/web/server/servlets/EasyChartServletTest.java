/*
 * Tests that the chart servlet turns a cached query string into a PNG. draw injects a query
 * service proxy that answers only cache id 42 with the given string. It serves a request that
 * carries only requestcache=42 and hidelinks=true, captures the response's content type and bytes,
 * and decodes the image. The tests then read the image by colour: extent gives the bounding box of
 * one exact RGB value and count gives its number of pixels. So bar heights and pie shares are
 * measured from pixels.
 */
package de.dorlevex.web.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.ws.interfaces.QueryService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Draws charts from cached chart parameters, written as ChartHelper.getUrl writes them, the way the
 * portal and the PDF/DOC export fetch them: EasyChartServlet?requestcache=<id>&hidelinks=true.
 */
public class EasyChartServletTest {

	/**
	 * These are plain 0xRRGGBB values, compared against getRGB with the alpha byte masked off.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	@Test
	public void barChartDrawsOneBarPerSampleInItsColourAndHeight() throws Exception {
		// The parameters are URL-encoded as they are stored in the cache: %2C is a comma and %23 a
		// hash, so the colours are #ff0000, #00ff00 and #0000ff in sample order.
		BufferedImage image = draw("chart=bar&samplelabels=North%2CSouth%2CEast&samplevalues=10%2C30%2C20"
				+ "&width=300&height=200&background=white&multiColorOn=true"
				+ "&sampleColors=%23ff0000%2C%2300ff00%2C%230000ff&url_0=q.query%3Fa%3D1");
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
		int[] red = extent(image, RED), green = extent(image, GREEN), blue = extent(image, BLUE);
		// the bars stand on one base line, side by side from left to right
		assertEquals(red[3], green[3]);
		assertEquals(red[3], blue[3]);
		// Each bar must end before the next begins: red's maxX lies left of green's minX, and
		// green's maxX left of blue's minX.
		assertTrue(red[2] < green[0] && green[2] < blue[0]);
		// This is the number of pixels per value unit, taken from the red bar of value 10. A
		// 40-pixel red bar gives 4, so green must be about 120 pixels high to read as 30, within
		// half a unit.
		double unit = (red[3] - red[1] + 1) / 10.0;
		assertEquals(30, (green[3] - green[1] + 1) / unit, 0.5);
		assertEquals(20, (blue[3] - blue[1] + 1) / unit, 0.5);
	}

	@Test
	public void pieChartGivesEachSampleASliceOfItsShareInItsColour() throws Exception {
		BufferedImage image = draw("chart=pie&samplelabels=A%2CB&samplevalues=1%2C3&sampleLabelsOn=true"
				+ "&width=200&height=200&sampleColors=%23ff0000%2C%230000ff");
		int red = count(image, RED), blue = count(image, BLUE);
		// This guards against a tiny or missing slice, which would make the ratio below
		// meaningless.
		assertTrue(red > 1000);
		// Values 1 and 3 should cover areas in the ratio 3:1; the 0.15 tolerance allows for edge
		// pixels blended into other colours.
		assertEquals(3.0, (double) blue / red, 0.15);
	}

	/** Runs the servlet on a request whose parameters come from the query service's cache. */
	private static BufferedImage draw(final String cachedQueryString) throws Exception {
		EasyChartServlet servlet = new EasyChartServlet();
		// Every method except getCachedQueryString(42) throws, so any other call from the servlet
		// fails the test.
		QueryService queryService = (QueryService) Proxy.newProxyInstance(QueryService.class.getClassLoader(),
				new Class<?>[] { QueryService.class }, (proxy, method, args) -> {
					if (method.getName().equals("getCachedQueryString") && ((Long) args[0]) == 42L)
						return cachedQueryString;
					throw new UnsupportedOperationException(method.getName());
				});
		// The servlet is built directly rather than by a container, so its private queryService
		// field is set by reflection before service runs.
		Field field = EasyChartServlet.class.getDeclaredField("queryService");
		field.setAccessible(true);
		field.set(servlet, queryService);

		final Map<String, String[]> live = new HashMap<String, String[]>();
		live.put("requestcache", new String[] { "42" });
		live.put("hidelinks", new String[] { "true" });
		// Only the three parameter methods are answered; any other call on the request throws
		// UnsupportedOperationException.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return live.containsKey(args[0]) ? live.get(args[0])[0] : null;
					case "getParameterMap":
						return live;
					case "getParameterNames":
						return Collections.enumeration(live.keySet());
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final String[] contentType = new String[1];
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// Only getOutputStream and setContentType are answered, so setting a header or status
		// would fail the test.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
				HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getOutputStream":
						return out;
					case "setContentType":
						contentType[0] = (String) args[0];
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});

		servlet.service(request, response);
		// The content type is checked first, because ImageIO.read returns null rather than
		// throwing when it does not recognise the bytes.
		assertEquals("image/png", contentType[0]);
		return ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
	}

	/** {minX, minY, maxX, maxY} of the pixels of exactly this colour. */
	private static int[] extent(BufferedImage image, int rgb) {
		// These start values let the first match set all four bounds; maxX stays -1 when nothing
		// matches, which the assertion below detects.
		int[] e = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb) {
					e[0] = Math.min(e[0], x);
					e[1] = Math.min(e[1], y);
					e[2] = Math.max(e[2], x);
					e[3] = Math.max(e[3], y);
				}
		assertTrue("no pixel of colour " + Integer.toHexString(rgb), e[2] >= 0);
		return e;
	}

	private static int count(BufferedImage image, int rgb) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}
}
