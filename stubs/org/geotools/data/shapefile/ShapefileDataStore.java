/*
 * Stand-in for GeoTools (org.geotools.data.shapefile.ShapefileDataStore), written from GeoChartGenerator:
 * new ShapefileDataStore(url of the .shp), getTypeNames()[0], getFeatureSource(type). It reads the ESRI
 * shapefile itself: the .shp geometries (points, multipoints, polylines and polygons, also their Z/M forms,
 * as JTS geometries under "the_geom"), the .dbf attributes (C as String, N/F as Integer, Long or Double,
 * L as Boolean, D as Date; charset from a .cpg file, else ISO-8859-1) and, from a .prj file, an EPSG code in
 * its AUTHORITY (a plain GEOGCS counts as WGS84).
 */
package org.geotools.data.shapefile;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore {

	private static final GeometryFactory GF = new GeometryFactory();

	private final File shp;

	private final String typeName;

	private FeatureSource<SimpleFeatureType, SimpleFeature> source;

	public ShapefileDataStore(URL url) throws IOException {
		try {
			shp = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Not a file URL: " + url);
		}
		String name = shp.getName();
		typeName = name.toLowerCase().endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
	}

	public String[] getTypeNames() throws IOException {
		return new String[] { typeName };
	}

	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String type) throws IOException {
		if (!typeName.equals(type))
			throw new IOException("No type " + type + " in " + shp);
		// The whole file is read into memory on the first call, and this one source and its
		// feature collection are returned from then on; GeoTools reads from the files as features
		// are iterated.
		if (source == null)
			source = read();
		return source;
	}

	private FeatureSource<SimpleFeatureType, SimpleFeature> read() throws IOException {
		List<Geometry> geometries = readGeometries(buffer(sibling(".shp")));
		CoordinateReferenceSystem crs = readCRS();

		ByteBuffer dbf = buffer(sibling(".dbf")).order(ByteOrder.LITTLE_ENDIAN);
		int records = dbf.getInt(4);
		int headerLength = dbf.getShort(8) & 0xffff;
		int recordLength = dbf.getShort(10) & 0xffff;
		List<String> names = new ArrayList<String>();
		List<Character> types = new ArrayList<Character>();
		List<int[]> sizes = new ArrayList<int[]>();
		for (int pos = 32; pos + 32 <= headerLength && dbf.get(pos) != 0x0d; pos += 32) {
			byte[] nameBytes = new byte[11];
			dbf.position(pos);
			dbf.get(nameBytes);
			int len = 0;
			while (len < 11 && nameBytes[len] != 0)
				len++;
			names.add(new String(nameBytes, 0, len, StandardCharsets.ISO_8859_1).trim());
			types.add(Character.toUpperCase((char) dbf.get(pos + 11)));
			sizes.add(new int[] { dbf.get(pos + 16) & 0xff, dbf.get(pos + 17) & 0xff });
		}

		SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
		tb.setName(typeName);
		tb.setCRS(crs);
		tb.add("the_geom", Geometry.class);
		for (int n = 0; n < names.size(); n++)
			tb.add(names.get(n), binding(types.get(n), sizes.get(n)));
		final SimpleFeatureType type = tb.buildFeatureType();

		Charset charset = readCharset();
		final FeatureCollection<SimpleFeatureType, SimpleFeature> features = FeatureCollections.newCollection();
		SimpleFeatureBuilder fb = new SimpleFeatureBuilder(type);
		for (int r = 0; r < records && r < geometries.size(); r++) {
			int pos = headerLength + r * recordLength;
			if (dbf.get(pos) == '*')
				continue;
			fb.add(geometries.get(r));
			pos++;
			for (int n = 0; n < names.size(); n++) {
				int size = sizes.get(n)[0];
				byte[] raw = new byte[size];
				dbf.position(pos);
				dbf.get(raw);
				pos += size;
				fb.add(value(new String(raw, charset).trim(), types.get(n), sizes.get(n)));
			}
			features.add(fb.buildFeature(typeName + "." + (r + 1)));
		}

		return new FeatureSource<SimpleFeatureType, SimpleFeature>() {
			public ReferencedEnvelope getBounds() {
				return features.getBounds();
			}

			public SimpleFeatureType getSchema() {
				return type;
			}

			public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() {
				return features;
			}
		};
	}

	private static Class<?> binding(char type, int[] size) {
		switch (type) {
		case 'N':
		case 'F':
			if (size[1] > 0)
				return Double.class;
			return size[0] < 10 ? Integer.class : size[0] < 19 ? Long.class : Double.class;
		case 'L':
			return Boolean.class;
		case 'D':
			return java.util.Date.class;
		default:
			return String.class;
		}
	}

	private static Object value(String text, char type, int[] size) {
		if (type == 'C')
			return text;
		if (text.length() == 0 || text.startsWith("*") || text.startsWith("?"))
			return null;
		try {
			switch (type) {
			case 'N':
			case 'F':
				Class<?> b = binding(type, size);
				if (b == Integer.class)
					return Integer.valueOf(text);
				if (b == Long.class)
					return Long.valueOf(text);
				return Double.valueOf(text);
			case 'L':
				return "YyTt".indexOf(text.charAt(0)) >= 0;
			case 'D':
				return new SimpleDateFormat("yyyyMMdd").parse(text);
			default:
				return text;
			}
		} catch (NumberFormatException | ParseException e) {
			return null;
		}
	}

	private List<Geometry> readGeometries(ByteBuffer b) throws IOException {
		if (b.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994)
			throw new IOException("Not a shapefile: " + shp);
		int fileLength = b.getInt(24) * 2;
		List<Geometry> result = new ArrayList<Geometry>();
		int pos = 100;
		while (pos + 8 <= fileLength && pos + 8 <= b.limit()) {
			b.order(ByteOrder.BIG_ENDIAN);
			int contentLength = b.getInt(pos + 4) * 2;
			b.order(ByteOrder.LITTLE_ENDIAN);
			result.add(readGeometry(b, pos + 8));
			pos += 8 + contentLength;
		}
		return result;
	}

	private static Geometry readGeometry(ByteBuffer b, int pos) throws IOException {
		int shapeType = b.getInt(pos);
		switch (shapeType % 10) {
		case 0:
			return null;
		case 1:
			return GF.createPoint(new Coordinate(b.getDouble(pos + 4), b.getDouble(pos + 12)));
		case 8: {
			int numPoints = b.getInt(pos + 36);
			return GF.createMultiPoint(points(b, pos + 40, numPoints));
		}
		case 3:
		case 5: {
			int numParts = b.getInt(pos + 36);
			int numPoints = b.getInt(pos + 40);
			int pointsPos = pos + 44 + 4 * numParts;
			List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
			for (int p = 0; p < numParts; p++) {
				int start = b.getInt(pos + 44 + 4 * p);
				int end = p + 1 < numParts ? b.getInt(pos + 48 + 4 * p) : numPoints;
				parts.add(points(b, pointsPos + 16 * start, end - start));
			}
			return shapeType % 10 == 3 ? lines(parts) : polygons(parts);
		}
		default:
			throw new IOException("Unsupported shape type " + shapeType);
		}
	}

	private static Coordinate[] points(ByteBuffer b, int pos, int count) {
		Coordinate[] c = new Coordinate[count];
		for (int n = 0; n < count; n++)
			c[n] = new Coordinate(b.getDouble(pos + 16 * n), b.getDouble(pos + 16 * n + 8));
		return c;
	}

	private static Geometry lines(List<Coordinate[]> parts) {
		LineString[] lines = new LineString[parts.size()];
		for (int n = 0; n < lines.length; n++)
			lines[n] = GF.createLineString(parts.get(n));
		return lines.length == 1 ? lines[0] : GF.createMultiLineString(lines);
	}

	/** Clockwise rings are shells; each counter-clockwise ring is a hole of the shell that contains it. */
	private static Geometry polygons(List<Coordinate[]> parts) {
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
		List<LinearRing> looseHoles = new ArrayList<LinearRing>();
		for (Coordinate[] part : parts) {
			if (part.length < 4)
				continue;
			LinearRing ring = GF.createLinearRing(part);
			if (CGAlgorithms.isCCW(part))
				looseHoles.add(ring);
			else {
				shells.add(ring);
				holes.add(new ArrayList<LinearRing>());
			}
		}
		for (LinearRing hole : looseHoles) {
			int owner = -1;
			for (int s = 0; s < shells.size() && owner < 0; s++)
				if (GF.createPolygon(shells.get(s), null).contains(hole.getStartPoint()))
					owner = s;
			if (owner < 0) {
				// a lone counter-clockwise ring: taken as a shell, as readers of sloppy files do
				shells.add(hole);
				holes.add(new ArrayList<LinearRing>());
			} else
				holes.get(owner).add(hole);
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int s = 0; s < polygons.length; s++)
			polygons[s] = GF.createPolygon(shells.get(s), holes.get(s).toArray(new LinearRing[0]));
		return polygons.length == 1 ? polygons[0] : GF.createMultiPolygon(polygons);
	}

	/**
	 * Only an EPSG AUTHORITY at the very end of the WKT is looked up, a GEOGCS without one becomes
	 * WGS84 whatever its datum, and anything else gives null; GeoTools parses the WKT of the .prj
	 * itself.
	 */
	private CoordinateReferenceSystem readCRS() throws IOException {
		File prj = sibling(".prj");
		if (!prj.exists())
			return null;
		String wkt = new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1).trim();
		Matcher m = Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]\\s*$").matcher(wkt);
		try {
			if (m.find())
				return CRS.decode("EPSG:" + m.group(1));
		} catch (FactoryException e) {
			return null;
		}
		return wkt.startsWith("GEOGCS") ? DefaultGeographicCRS.WGS84 : null;
	}

	private Charset readCharset() throws IOException {
		File cpg = sibling(".cpg");
		if (cpg.exists()) {
			try {
				return Charset.forName(new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.ISO_8859_1).trim());
			} catch (IllegalArgumentException e) {
				// unknown name: the default below
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	private File sibling(String extension) {
		File upper = new File(shp.getParentFile(), typeName + extension.toUpperCase());
		File lower = new File(shp.getParentFile(), typeName + extension);
		return !lower.exists() && upper.exists() ? upper : lower;
	}

	private static ByteBuffer buffer(File file) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
	}
}
