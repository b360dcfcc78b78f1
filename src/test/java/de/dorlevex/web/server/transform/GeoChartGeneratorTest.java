package de.dorlevex.web.server.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.web.server.transform.request.GeoRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A geo chart over a shapefile of two regions, A (x 0..10) and B (x 10..20), y 0..10, drawn on 200x100
 * pixels: the data layer colours each region by its category's background and links it in the image map.
 */
public class GeoChartGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Map<String, String> parameters = new HashMap<String, String>();

	private final GeoRequest request = name -> parameters.get(name);

	@Before
	public void setUp() throws IOException {
		// region A has an extra vertex in the middle of its right edge
		Shapefiles.write(new File(folder.getRoot(), "regions"),
				new double[][] { { 0, 0, 0, 10, 10, 10, 10, 5, 10, 0, 0, 0 }, { 10, 0, 10, 10, 20, 10, 20, 0, 10, 0 } },
				new String[] { "A", "B" });
		parameters.put("width", "200");
		parameters.put("height", "100");
		parameters.put("bg0Source", "regions.shp");
		parameters.put("data0Source", "regions.shp");
		parameters.put("data0TextAttribute", "NAME");
		parameters.put("categories0", "A;B;");
		parameters.put("backgrounds0", "#ff0000;#0000ff;");
		parameters.put("links0", "a.query;b.query;");
		parameters.put("linknames0", "Region A;Region B;");
		parameters.put("values0", "10;20;");
		parameters.put("valueColors0", "#000000;#000000;");
		parameters.put("valueBackgrounds0", ";;");
		parameters.put("valueFonts0", ";;");
		parameters.put("valueFontSizes0", ";;");
	}

	@Test
	public void imageColoursEachRegionByItsCategory() throws Exception {
		BufferedImage image = new GeoChartGenerator(folder.getRoot().getPath()).createImage(request, null);
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
		assertEquals(0xff0000, image.getRGB(25, 25) & 0xffffff);
		assertEquals(0x0000ff, image.getRGB(175, 75) & 0xffffff);
		// the regions' outlines are drawn in black
		assertEquals(0x000000, image.getRGB(100, 25) & 0xffffff);
	}

	@Test
	public void imageMapListsTheLinkedRegionsAsPolygons() throws Exception {
		String map = new GeoChartGenerator(folder.getRoot().getPath()).createImageMap(request);
		Matcher m = Pattern.compile("<area shape=\"poly\" coords=\"([0-9,]+)\" href=\"([^\"]+)\" title=\"([^\"]+)\"").matcher(map);
		Map<String, Set<String>> areas = new HashMap<String, Set<String>>();
		while (m.find()) {
			String[] c = m.group(1).split(",");
			Set<String> points = new HashSet<String>();
			for (int n = 0; n < c.length; n += 2)
				points.add(c[n] + "/" + c[n + 1]);
			areas.put(m.group(2) + " " + m.group(3), points);
		}
		assertEquals(2, areas.size());
		// the extra vertex on a straight edge is left out
		assertEquals(set("0/0", "100/0", "100/100", "0/100"), areas.get("a.query Region A"));
		assertEquals(set("100/0", "200/0", "200/100", "100/100"), areas.get("b.query Region B"));
		// the region painted last comes first, as the browser takes the first area it hits
		assertTrue(map.indexOf("b.query") < map.indexOf("a.query"));
	}

	@Test
	public void eachCategoryShowsItsOwnValues() throws Exception {
		// two values per region (A: 10, 11 in green; B: 20, 21 in yellow), drawn as 20px squares at the region's centre
		parameters.put("data0Shape", "square");
		parameters.put("data0ShapeSize", "20");
		parameters.put("values0", "10;11;20;21;");
		parameters.put("valueColors0", ";;;;");
		parameters.put("valueBackgrounds0", "#00ff00;#00ff00;#ffff00;#ffff00;");
		parameters.put("valueFonts0", ";;;;");
		parameters.put("valueFontSizes0", ";;;;");
		BufferedImage image = new GeoChartGenerator(folder.getRoot().getPath()).createImage(request, null);
		assertEquals(0x00ff00, image.getRGB(45, 55) & 0xffffff);
		assertEquals(0xffff00, image.getRGB(145, 55) & 0xffffff);
	}

	@Test
	public void coordinateLayerWithoutShapefilesIsDrawnAroundItsPoints() throws Exception {
		parameters.remove("bg0Source");
		parameters.remove("data0Source");
		parameters.put("data0Style", "coordinate");
		parameters.put("data0Shape", "square");
		parameters.put("data0ShapeSize", "20");
		parameters.put("categories0", "5/5;15/5;");
		parameters.put("valueBackgrounds0", "#00ff00;#ffff00;");
		BufferedImage image = new GeoChartGenerator(folder.getRoot().getPath()).createImage(request, null);
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
		// the map spans the points from left to right edge
		assertEquals(0x00ff00, image.getRGB(3, 55) & 0xffffff);
		assertEquals(0xffff00, image.getRGB(196, 55) & 0xffffff);
	}

	private static Set<String> set(String... points) {
		return new HashSet<String>(java.util.Arrays.asList(points));
	}
}
