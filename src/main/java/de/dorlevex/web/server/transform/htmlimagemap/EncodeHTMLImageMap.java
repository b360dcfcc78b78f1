/*
 * Builds the area tags of an HTML image map from the layers of a map context. encode reads each
 * linked layer's title, walks its features and hands every geometry to encodeGeometry.
 * encodeGeometry projects the geometry with the world-to-screen transform, has reduce turn polygon
 * rings into whole pixels, and writes the tag through appendArea and escape. All areas are
 * collected in one StringBuilder and written to the stream in one go at the end.
 */
package de.dorlevex.web.server.transform.htmlimagemap;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStream;

import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapContext;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Writes the HTML image map of a geo chart: one area per shape of every layer whose title carries a link
 * ("link///$$$///linkName", as GeoChartGenerator sets it on its region layers). Polygons give shape="poly"
 * areas (outer rings only), points shape="circle". The layers are written last first, because the browser
 * takes the first area that holds the pointer and the last layer is painted on top.
 */
public class EncodeHTMLImageMap {

	/**
	 * Splits a layer title into link and name: "a/b///$$$///Sales" gives link "a/b" and name
	 * "Sales"; a title without it is all link.
	 */
	private static final String TITLE_SEPARATOR = "///$$$///";

	/**
	 * Radius in screen pixels of the circle area for a point; the visibility test uses the 10 by
	 * 10 box around the centre.
	 */
	private static final int POINT_RADIUS = 5;

	private MapContext map;

	public EncodeHTMLImageMap(MapContext map) {
		this.map = map;
	}

	public void encode(OutputStream out, Rectangle paintArea, AffineTransform worldToScreen) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int l = map.getLayerCount() - 1; l >= 0; l--) {
			MapLayer layer = map.getLayer(l);
			String title = layer.getTitle();
			if (title == null)
				continue;
			int index = title.indexOf(TITLE_SEPARATOR);
			String link = index < 0 ? title : title.substring(0, index);
			String linkName = index < 0 ? "" : title.substring(index + TITLE_SEPARATOR.length());
			// The literal text "null" in either part counts as empty.
			if ("null".equals(link))
				link = "";
			if ("null".equals(linkName))
				linkName = "";
			// A layer with neither link nor name gets no areas at all.
			if (link.length() == 0 && linkName.length() == 0)
				continue;
			// The iterator is closed in the finally block, so it is closed even when encoding a
			// feature throws.
			FeatureIterator<SimpleFeature> i = layer.getFeatures().features();
			try {
				while (i.hasNext()) {
					Object geometry = i.next().getDefaultGeometry();
					if (geometry instanceof Geometry)
						encodeGeometry(b, (Geometry) geometry, paintArea, worldToScreen, link, linkName);
				}
			} finally {
				i.close();
			}
		}
		// getBytes without a charset encodes the tags in the platform default charset.
		out.write(b.toString().getBytes());
	}

	private void encodeGeometry(StringBuilder b, Geometry geometry, Rectangle paintArea, AffineTransform at, String link,
			String linkName) {
		if (geometry instanceof Polygon) {
			try {
				// reduce throws AbortedException when fewer than three pixel points remain; the
				// catch below drops that shape.
				CyclicalList points = reduce(((Polygon) geometry).getExteriorRing().getCoordinates(), at);
				StringBuilder coords = new StringBuilder();
				Rectangle bounds = null;
				for (int n = 0; n < points.size(); n++) {
					java.awt.Point p = (java.awt.Point) points.get(n);
					if (bounds == null)
						bounds = new Rectangle(p);
					else
						bounds.add(p);
					if (n > 0)
						coords.append(',');
					coords.append(p.x).append(',').append(p.y);
				}
				// Shapes wholly outside the image get no area.
				bounds.setSize(bounds.width + 1, bounds.height + 1);
				// Rectangle(Point) starts with zero size and add leaves the far edge on the
				// boundary, so the one-pixel growth above makes a one-row or one-column ring still
				// intersect; points with x 10 to 20 cover width 11.
				if (bounds.intersects(paintArea))
					appendArea(b, "poly", coords.toString(), link, linkName);
			} catch (AbortedException e) {
				// smaller than a pixel: nothing to click on
			}
		} else if (geometry instanceof Point) {
			Point2D p = at.transform(new Point2D.Double(((Point) geometry).getX(), ((Point) geometry).getY()), null);
			int x = (int) Math.round(p.getX());
			int y = (int) Math.round(p.getY());
			// A point whose centre lies 3 pixels left of the paint area still gets a circle,
			// because its box reaches 2 pixels into the area.
			if (paintArea.intersects(x - POINT_RADIUS, y - POINT_RADIUS, 2 * POINT_RADIUS, 2 * POINT_RADIUS))
				appendArea(b, "circle", x + "," + y + "," + POINT_RADIUS, link, linkName);
		} else {
			// Multi-geometries and collections; lines enclose nothing and give no area.
			for (int n = 0; n < geometry.getNumGeometries(); n++)
				if (geometry.getGeometryN(n) != geometry)
					encodeGeometry(b, geometry.getGeometryN(n), paintArea, at, link, linkName);
		}
	}

	/**
	 * The ring in whole screen pixels, without repeated points and without points on the line between
	 * their neighbours.
	 */
	private static CyclicalList reduce(Coordinate[] ring, AffineTransform at) throws AbortedException {
		// Indices -1 and size() are read below and must wrap to the last and the first point of
		// the ring.
		CyclicalList points = new CyclicalList();
		for (Coordinate c : ring) {
			Point2D p = at.transform(new Point2D.Double(c.x, c.y), null);
			java.awt.Point q = new java.awt.Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
			// Neighbouring points that round to the same pixel are kept once: (10.2, 5.4) and
			// (9.8, 4.6) both give (10, 5).
			if (points.isEmpty() || !q.equals(points.get(points.size() - 1)))
				points.add(q);
		}
		// JTS rings repeat the first coordinate at the end; that closing point is dropped so the
		// ring holds no duplicate.
		if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1)))
			points.remove(points.size() - 1);
		// Passes repeat until one removes nothing, because removing a point can make its
		// neighbours collinear.
		boolean removed = true;
		while (removed && points.size() >= 3) {
			removed = false;
			for (int n = 0; n < points.size() && points.size() >= 3; n++) {
				java.awt.Point a = (java.awt.Point) points.get(n - 1);
				java.awt.Point p = (java.awt.Point) points.get(n);
				java.awt.Point c = (java.awt.Point) points.get(n + 1);
				// Cross product of a->p and a->c, in long against int overflow; zero means p lies
				// on the line through a and c, as with a(0,0), p(2,2), c(4,4): 2*4 - 2*4 = 0, and
				// spikes back along that line are caught too.
				long cross = (long) (p.x - a.x) * (c.y - a.y) - (long) (p.y - a.y) * (c.x - a.x);
				if (cross == 0) {
					points.remove(n);
					// Stepping back makes the point that moved into slot n get tested against its
					// new neighbours.
					n--;
					removed = true;
				}
			}
		}
		if (points.size() < 3)
			throw new AbortedException("Shape is smaller than a pixel");
		return points;
	}

	/**
	 * href is written only for a link, otherwise nohref marks the area as not clickable; title
	 * needs a name, while alt is always written, empty if there is no name.
	 */
	private static void appendArea(StringBuilder b, String shape, String coords, String link, String linkName) {
		b.append("<area shape=\"").append(shape).append("\" coords=\"").append(coords).append('"');
		if (link.length() > 0)
			b.append(" href=\"").append(escape(link)).append('"');
		else
			b.append(" nohref=\"nohref\"");
		if (linkName.length() > 0)
			b.append(" title=\"").append(escape(linkName)).append('"');
		b.append(" alt=\"").append(escape(linkName)).append("\">\n");
	}

	/**
	 * Escapes the characters that would end a double-quoted attribute or open markup; single
	 * quotes stay, since every attribute here uses double quotes.
	 */
	private static String escape(String text) {
		StringBuilder b = new StringBuilder(text.length());
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}
}
