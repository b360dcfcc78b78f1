/*
 * Runs the chart jobs on the running server through PortalQueryIT's session. Charts of the outline
 * are requested as EasyChartServlet images, the PDF export is opened with PDFBox to collect its
 * images, and a geo chart is drawn from a shapefile written for the test. Image checks count
 * pixels of pure red, green and blue, so ratios of coloured areas are compared with ratios of
 * Amount values. login loads the query before each test and logout ends the session after it.
 */
package de.dorlevex.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.web.client.portal.service.query.ChartInfo;
import de.dorlevex.web.client.portal.service.query.GeoChartInfo;
import de.dorlevex.web.client.portal.service.query.QueryService;
import de.dorlevex.web.client.portal.service.repository.QueryInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryService;
import de.dorlevex.web.server.transform.Shapefiles;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The chart jobs on the running server, logged in as PortalQueryIT does: the charts of the sample report
 * sales-chart.query (Amount by region: East 550, North 470, South 320, in red, green and blue) as
 * EasyChartServlet images and inside a PDF export, and a geo chart of the regions with its image map.
 */
public class ChartIT {

	/**
	 * These are RGB values without alpha; every comparison masks getRGB with 0xffffff to drop the
	 * alpha byte.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	/**
	 * JUnit builds a new instance for each test, so each test logs in and out on its own session.
	 */
	private final PortalQueryIT portal = new PortalQueryIT();

	private QueryInfo query;

	@Before
	public void login() throws Exception {
		portal.login();
		// Its resultQuery is passed to the outline and export calls below.
		query = (QueryInfo) portal.rpc.call("RepositoryService", RepositoryService.class, "loadQuery", "/sales-chart.query");
	}

	@After
	public void logout() throws Exception {
		portal.logout();
	}

	@Test
	public void barAndPieChartImages() throws Exception {
		MultipleresultType outline = (MultipleresultType) portal.rpc.call("QueryService", QueryService.class, "calcQueryOutline",
				"/", "sales-chart.query", query.resultQuery, "", false);
		// The first element of the outline is the block whose children are the two chart blocks.
		BlockType charts = (BlockType) outline.getContent().get(0);

		BufferedImage bars = chart((BlockType) charts.getContent().get(0));
		// the block's 300x200 less its padding (1 by default)
		assertEquals(298, bars.getWidth());
		assertEquals(198, bars.getHeight());
		assertShares(bars);
		// one bar a region, side by side: East, North, South
		assertTrue(pixels(bars, RED)[2] < pixels(bars, GREEN)[1] && pixels(bars, GREEN)[2] < pixels(bars, BLUE)[1]);

		// The second chart is checked only by its colour shares, not by its layout.
		assertShares(chart((BlockType) charts.getContent().get(1)));
	}

	@Test
	public void chartInPdfExport() throws Exception {
		String file = (String) portal.rpc.call("QueryService", QueryService.class, "export", query.resultQuery, "", "pdf", "/",
				"sales-chart.query");
		assertTrue(file, file.endsWith(".pdf"));
		String[] pdf = portal.rpc.get("/" + file);
		assertEquals("200", pdf[0]);
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		// get decoded the body as ISO-8859-1 with one char per byte, so encoding it back the same
		// way restores the PDF bytes.
		try (PDDocument document = PDDocument.load(pdf[1].getBytes(StandardCharsets.ISO_8859_1))) {
			for (PDPage page : document.getPages())
				for (COSName name : page.getResources().getXObjectNames())
					if (page.getResources().getXObject(name) instanceof PDImageXObject)
						images.add(((PDImageXObject) page.getResources().getXObject(name)).getImage());
		}
		// Two images are expected, one for each chart block.
		assertEquals(2, images.size());
		for (BufferedImage image : images)
			assertShares(image);
	}

	@Test
	public void geoChartImageAndImageMap() throws Exception {
		// North above South, East to the right of both; 10 pixels a unit on 300x200
		File shapefile = new File("server/repository/chartit-regions");
		// Each row is the x,y pairs of a closed five-point ring; North runs (0,10) (0,20) (20,20)
		// (20,10) (0,10), a 20 by 10 rectangle.
		Shapefiles.write(shapefile, new double[][] { { 0, 10, 0, 20, 20, 20, 20, 10, 0, 10 },
				{ 0, 0, 0, 10, 20, 10, 20, 0, 0, 0 }, { 20, 0, 20, 20, 30, 20, 30, 0, 20, 0 } },
				new String[] { "North", "South", "East" });
		try {
			// The background IIF chooses each region's colour: East 550 is above 500 and turns
			// red, North 470 is above 400 and turns green, South 320 turns blue.
			String source = "<block format=\"geochart\" width=\"300\" height=\"200\">"
					+ "<attribute name=\"data0Source\" value=\"'chartit-regions.shp'\"/>"
					+ "<attribute name=\"data0TextAttribute\" value=\"'NAME'\"/>"
					+ "<query filter=\"Fact:Amount\"><x><header text=\"'Amount'\"/></x><y><header iteration=\"LEVEL(Region, 2)\""
					+ " background=\"IIF([Fact:Amount] &gt; 500, '#ff0000', IIF([Fact:Amount] &gt; 400, '#00ff00', '#0000ff'))\""
					+ " link=\"'sales.query'\" linkname=\"'Sales ' + TOSTRING(Region)\"/></y></query></block>";
			BlockType block = (BlockType) portal.rpc.call("QueryService", QueryService.class, "calcBlockOutlineXML", "/",
					"sales-chart.query", "sample", source, "", false, false, false);
			GeoChartInfo info = (GeoChartInfo) portal.rpc.call("QueryService", QueryService.class, "calcGeoChartXML", "/",
					"sales-chart.query", block, source, "", 300, 200);

			String[] png = portal.rpc.get("/GeoChartServlet?" + info.url);
			assertEquals("image/png", png[3]);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(png[1].getBytes(StandardCharsets.ISO_8859_1)));
			// At 10 pixels a unit with y flipped, North fills x 0–200 and y 0–100, South x 0–200
			// and y 100–200, and East x 200–300, so each probe lies well inside one region.
			assertEquals(GREEN, image.getRGB(30, 30) & 0xffffff);
			assertEquals(BLUE, image.getRGB(30, 170) & 0xffffff);
			assertEquals(RED, image.getRGB(280, 20) & 0xffffff);

			String[] map = portal.rpc.get("/GeoChartServlet?" + info.url + "&imageMap=true");
			assertEquals("text/html", map[3]);
			// The ring's first four points in pixels: unit (0,10) becomes (0,100), (0,20) becomes
			// (0,0), (20,20) becomes (200,0) and (20,10) becomes (200,100); the closing point is
			// left out.
			assertTrue(map[1], map[1].contains("coords=\"0,100,0,0,200,0,200,100\" href=\"sales.query\" title=\"Sales North\""));
			assertTrue(map[1], map[1].contains("coords=\"0,200,0,100,200,100,200,200\" href=\"sales.query\" title=\"Sales South\""));
			assertTrue(map[1], map[1].contains("coords=\"200,200,200,0,300,0,300,200\" href=\"sales.query\" title=\"Sales East\""));
		} finally {
			// Deleting in finally removes the shapefile from the repository even when an assertion
			// fails.
			Shapefiles.delete(shapefile);
		}
	}

	/** The image EasyChartServlet draws for a chart block of the outline. */
	private BufferedImage chart(BlockType block) throws Exception {
		ChartInfo info = (ChartInfo) portal.rpc.call("QueryService", QueryService.class, "calcChartXML", "/",
				"sales-chart.query", block, block.source, "");
		// The url is a query string, appended after '?' to the servlet path.
		assertTrue(info.url, info.url.startsWith("requestcache="));
		String[] png = portal.rpc.get("/EasyChartServlet?" + info.url);
		assertEquals("image/png", png[3]);
		// get answers status, body, Location and content type, so index 3 is the type and index 1
		// the body.
		return ImageIO.read(new ByteArrayInputStream(png[1].getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** Red, green and blue cover areas in the shares of East, North and South (bars of one width, or slices). */
	private static void assertShares(BufferedImage image) {
		double red = pixels(image, RED)[0];
		// At least 500 red pixels keeps a nearly empty image from passing with meaningless ratios.
		assertTrue(red > 500);
		// Green must reach 470/550 ≈ 0.855 of red's area within 0.03, that is between 0.825 and
		// 0.885.
		assertEquals(470 / 550.0, pixels(image, GREEN)[0] / red, 0.03);
		assertEquals(320 / 550.0, pixels(image, BLUE)[0] / red, 0.03);
	}

	/** {count, smallest x, largest x} of the pixels of exactly this colour. */
	private static int[] pixels(BufferedImage image, int rgb) {
		// Count 0, smallest x at MAX_VALUE and largest at -1, so the first matching pixel sets
		// both bounds; with no match these values stay.
		int[] p = { 0, Integer.MAX_VALUE, -1 };
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb) {
					p[0]++;
					p[1] = Math.min(p[1], x);
					p[2] = Math.max(p[2], x);
				}
		return p;
	}
}
