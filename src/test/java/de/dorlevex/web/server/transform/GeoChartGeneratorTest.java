package de.dorlevex.web.server.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.web.server.transform.request.GeoRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		writeShapefile(new File(folder.getRoot(), "regions"),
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

	private static Set<String> set(String... points) {
		return new HashSet<String>(java.util.Arrays.asList(points));
	}

	/** Writes base.shp/.shx/.dbf: one polygon (x,y pairs of a closed clockwise ring) per record, attribute NAME. */
	private static void writeShapefile(File base, double[][] rings, String[] names) throws IOException {
		int contentBytes = 0;
		for (double[] ring : rings)
			contentBytes += 44 + 4 + 16 * (ring.length / 2);
		ByteBuffer shp = header(100 + rings.length * 8 + contentBytes);
		ByteBuffer shx = header(100 + rings.length * 8);
		shp.position(100);
		shx.position(100);
		for (int r = 0; r < rings.length; r++) {
			double[] ring = rings[r];
			int points = ring.length / 2;
			int content = 44 + 4 + 16 * points;
			shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(content / 2);
			shp.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(content / 2);
			shp.order(ByteOrder.LITTLE_ENDIAN).putInt(5);
			double[] box = box(ring);
			shp.putDouble(box[0]).putDouble(box[1]).putDouble(box[2]).putDouble(box[3]);
			shp.putInt(1).putInt(points).putInt(0);
			for (double v : ring)
				shp.putDouble(v);
		}
		Files.write(new File(base.getPath() + ".shp").toPath(), shp.array());
		Files.write(new File(base.getPath() + ".shx").toPath(), shx.array());

		int fieldLength = 10;
		ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + names.length * (1 + fieldLength) + 1).order(ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte) 3).put((byte) 124).put((byte) 1).put((byte) 1).putInt(names.length).putShort((short) 65)
				.putShort((short) (1 + fieldLength));
		dbf.position(32);
		dbf.put("NAME".getBytes(StandardCharsets.US_ASCII));
		dbf.position(32 + 11);
		dbf.put((byte) 'C');
		dbf.position(32 + 16);
		dbf.put((byte) fieldLength);
		dbf.position(64);
		dbf.put((byte) 0x0d);
		for (String name : names)
			dbf.put((byte) ' ').put(String.format("%-" + fieldLength + "s", name).getBytes(StandardCharsets.US_ASCII));
		dbf.put((byte) 0x1a);
		Files.write(new File(base.getPath() + ".dbf").toPath(), dbf.array());
	}

	/** A shapefile main header (file code, length in 16-bit words, version, polygon type, bounding box). */
	private static ByteBuffer header(int length) {
		ByteBuffer b = ByteBuffer.allocate(length);
		b.order(ByteOrder.BIG_ENDIAN).putInt(9994);
		b.putInt(24, length / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
		b.putDouble(36, 0).putDouble(44, 0).putDouble(52, 20).putDouble(60, 10);
		return b;
	}

	private static double[] box(double[] ring) {
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int n = 0; n < ring.length; n += 2) {
			box[0] = Math.min(box[0], ring[n]);
			box[1] = Math.min(box[1], ring[n + 1]);
			box[2] = Math.max(box[2], ring[n]);
			box[3] = Math.max(box[3], ring[n + 1]);
		}
		return box;
	}
}
