/*
 * Stand-in for GeoTools (org.geotools.renderer.lite.StreamingRenderer), written from GeoChartGenerator:
 * setContext(map), setJava2DHints, setRendererHints, paint(graphics, paintArea, mapArea). It paints the map's
 * layers with Java2D, first to last: polygon symbolizers fill and outline polygons (and outline lines), point
 * symbolizers draw their first mark at points (polygons and lines: at the centroid), text symbolizers draw
 * labels, which are kept until all layers are painted, as GeoTools' label cache does. A feature type style
 * is painted only within its scale range (OGC scale denominator, 0.28 mm pixels).
 */
package org.geotools.renderer.lite;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.MapContext;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Mark;
import org.geotools.styling.PointPlacement;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.Stroke;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;

/**
 * Unlike GeoTools' StreamingRenderer, which reprojects each layer into the map's CRS, this stub
 * draws feature coordinates as they are stored, so every layer must already be in the map
 * context's CRS. Only polygon, point and text symbolizers draw anything here; a line symbolizer or
 * any other kind passes through the private paint without effect, while GeoTools paints it. All
 * queued labels are drawn at their anchors once the last layer is done, with no overlap check,
 * whereas GeoTools' label cache leaves out labels that would collide. Painting happens in one call
 * with no listeners and no way to stop it part way.
 */
public class StreamingRenderer {

	private static final double METERS_PER_DEGREE = 6378137.0 * 2 * Math.PI / 360;

	private static final Color DEFAULT_MARK_FILL = new Color(0x808080);

	private MapContext context;

	private RenderingHints java2dHints;

	public void setContext(MapContext context) {
		this.context = context;
	}

	public void setJava2DHints(RenderingHints hints) {
		this.java2dHints = hints;
	}

	/**
	 * GeoChartGenerator's hints (optimizedDataLoadingEnabled, renderingBuffer) tune GeoTools' data loading; the
	 * features here are in memory already, so they change nothing.
	 */
	public void setRendererHints(Map<?, ?> hints) {
	}

	public void paint(Graphics2D graphics, Rectangle paintArea, ReferencedEnvelope mapArea) {
		if (context == null || paintArea.isEmpty() || mapArea.isNull() || mapArea.getWidth() <= 0 || mapArea.getHeight() <= 0)
			return;
		if (java2dHints != null)
			graphics.addRenderingHints(java2dHints);
		AffineTransform at = RendererUtilities.worldToScreenTransform(mapArea, paintArea, context.getCoordinateReferenceSystem());
		double groundWidth = mapArea.getWidth();
		if (!(context.getCoordinateReferenceSystem() instanceof DefaultProjectedCRS))
			groundWidth *= METERS_PER_DEGREE;
		double scale = groundWidth / (paintArea.getWidth() * 0.00028);

		List<Runnable> labels = new ArrayList<Runnable>();
		for (int l = 0; l < context.getLayerCount(); l++) {
			MapLayer layer = context.getLayer(l);
			if (layer.getStyle() == null)
				continue;
			for (FeatureTypeStyle fts : layer.getStyle().featureTypeStyles()) {
				if (!fts.isVisibleAt(scale))
					continue;
				FeatureIterator<SimpleFeature> i = layer.getFeatures().features();
				try {
					while (i.hasNext()) {
						SimpleFeature f = i.next();
						Object g = f.getDefaultGeometry();
						if (!(g instanceof Geometry) || !((Geometry) g).getEnvelopeInternal().intersects(mapArea))
							continue;
						for (Symbolizer s : fts.symbolizers())
							paint(graphics, at, f, (Geometry) g, s, labels);
					}
				} finally {
					i.close();
				}
			}
		}
		for (Runnable label : labels)
			label.run();
	}

	private void paint(Graphics2D g2, AffineTransform at, SimpleFeature f, Geometry geometry, Symbolizer s, List<Runnable> labels) {
		if (s instanceof PolygonSymbolizer) {
			PolygonSymbolizer ps = (PolygonSymbolizer) s;
			Shape shape = toShape(geometry, at);
			if (hasArea(geometry))
				fill(g2, shape, ps.getFill(), f);
			stroke(g2, shape, ps.getStroke(), f);
		} else if (s instanceof PointSymbolizer) {
			PointSymbolizer ps = (PointSymbolizer) s;
			double size = number(ps.getGraphic().getSize(), f, 6);
			Mark mark = ps.getGraphic().graphicalSymbols().isEmpty() ? null : ps.getGraphic().graphicalSymbols().get(0);
			for (Point2D p : anchors(geometry, at))
				drawMark(g2, mark, p, size, f);
		} else if (s instanceof TextSymbolizer) {
			final TextSymbolizer ts = (TextSymbolizer) s;
			Object label = ts.getLabel() == null ? null : ts.getLabel().evaluate(f);
			if (label == null || label.toString().length() == 0)
				return;
			final String text = label.toString();
			final java.awt.Font font = toFont(ts.getFont(), f);
			final Color color = color(ts.getFill(), f, Color.BLACK);
			final PointPlacement placement = ts.getLabelPlacement();
			for (final Point2D p : anchors(geometry, at))
				labels.add(new Runnable() {
					public void run() {
						drawLabel(g2, text, font, color, placement, p);
					}
				});
		}
	}

	private static boolean hasArea(Geometry g) {
		return g.getDimension() == 2;
	}

	private static Shape toShape(Geometry g, AffineTransform at) {
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		append(path, g, at);
		return path;
	}

	private static void append(Path2D.Double path, Geometry g, AffineTransform at) {
		if (g instanceof Polygon) {
			Polygon p = (Polygon) g;
			appendLine(path, p.getExteriorRing().getCoordinates(), at, true);
			for (int n = 0; n < p.getNumInteriorRing(); n++)
				appendLine(path, p.getInteriorRingN(n).getCoordinates(), at, true);
		} else if (g instanceof LineString) {
			appendLine(path, g.getCoordinates(), at, false);
		} else if (!(g instanceof Point)) {
			for (int n = 0; n < g.getNumGeometries(); n++)
				if (g.getGeometryN(n) != g)
					append(path, g.getGeometryN(n), at);
		}
	}

	private static void appendLine(Path2D.Double path, Coordinate[] c, AffineTransform at, boolean close) {
		for (int n = 0; n < c.length; n++) {
			Point2D p = at.transform(new Point2D.Double(c[n].x, c[n].y), null);
			if (n == 0)
				path.moveTo(p.getX(), p.getY());
			else
				path.lineTo(p.getX(), p.getY());
		}
		if (close && c.length > 0)
			path.closePath();
	}

	/** Where point graphics and labels go: the points themselves, else the centroid (or an interior point). */
	private static List<Point2D> anchors(Geometry g, AffineTransform at) {
		List<Point2D> result = new ArrayList<Point2D>();
		if (g instanceof Point || (g.getNumGeometries() > 1 && g.getGeometryN(0) instanceof Point)) {
			for (Coordinate c : g.getCoordinates())
				result.add(at.transform(new Point2D.Double(c.x, c.y), null));
		} else if (!g.isEmpty()) {
			Point centre = g.getCentroid();
			if (hasArea(g) && !g.contains(centre))
				centre = g.getInteriorPoint();
			result.add(at.transform(new Point2D.Double(centre.getX(), centre.getY()), null));
		}
		return result;
	}

	private static void fill(Graphics2D g2, Shape shape, Fill fill, SimpleFeature f) {
		Color c = color(fill, f, null);
		if (c == null)
			return;
		g2.setColor(c);
		g2.fill(shape);
	}

	private static void stroke(Graphics2D g2, Shape shape, Stroke stroke, SimpleFeature f) {
		if (stroke == null)
			return;
		Color c = toColor(stroke.getColor() == null ? null : stroke.getColor().evaluate(f));
		if (c == null)
			return;
		g2.setColor(c);
		g2.setStroke(new BasicStroke((float) number(stroke.getWidth(), f, 1)));
		g2.draw(shape);
	}

	private static void drawMark(Graphics2D g2, Mark mark, Point2D p, double size, SimpleFeature f) {
		String name = "square";
		if (mark != null && mark.getWellKnownName() != null) {
			Object v = mark.getWellKnownName().evaluate(f);
			if (v != null)
				name = v.toString().toLowerCase();
		}
		Shape shape = markShape(name, p.getX(), p.getY(), size);
		Color fillColor = mark == null ? DEFAULT_MARK_FILL : color(mark.getFill(), f, null);
		if (fillColor != null) {
			g2.setColor(fillColor);
			g2.fill(shape);
		}
		if (mark == null) {
			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(1));
			g2.draw(shape);
		} else
			stroke(g2, shape, mark.getStroke(), f);
	}

	private static Shape markShape(String name, double x, double y, double size) {
		double r = size / 2;
		if (name.equals("circle"))
			return new Ellipse2D.Double(x - r, y - r, size, size);
		Path2D.Double p = new Path2D.Double();
		if (name.equals("triangle")) {
			p.moveTo(x, y - r);
			p.lineTo(x + r, y + r);
			p.lineTo(x - r, y + r);
		} else if (name.equals("star")) {
			for (int n = 0; n < 10; n++) {
				double a = Math.PI * n / 5 - Math.PI / 2;
				double d = n % 2 == 0 ? r : r * 0.4;
				if (n == 0)
					p.moveTo(x + d * Math.cos(a), y + d * Math.sin(a));
				else
					p.lineTo(x + d * Math.cos(a), y + d * Math.sin(a));
			}
		} else if (name.equals("cross") || name.equals("x")) {
			double w = size / 5;
			Path2D.Double plus = new Path2D.Double();
			plus.append(new Rectangle2D.Double(x - r, y - w / 2, size, w), false);
			plus.append(new Rectangle2D.Double(x - w / 2, y - r, w, size), false);
			if (name.equals("cross"))
				return plus;
			return AffineTransform.getRotateInstance(Math.PI / 4, x, y).createTransformedShape(plus);
		} else
			return new Rectangle2D.Double(x - r, y - r, size, size);
		p.closePath();
		return p;
	}

	private static void drawLabel(Graphics2D g2, String text, java.awt.Font font, Color color, PointPlacement placement, Point2D p) {
		double ax = placement == null ? 0.5 : placement.getAnchorX();
		double ay = placement == null ? 0.5 : placement.getAnchorY();
		double dx = placement == null ? 0 : placement.getDisplacementX();
		double dy = placement == null ? 0 : placement.getDisplacementY();
		double rotation = placement == null ? 0 : placement.getRotation();
		g2.setFont(font);
		FontMetrics fm = g2.getFontMetrics();
		double w = fm.stringWidth(text);
		double h = fm.getAscent() + fm.getDescent();
		AffineTransform saved = g2.getTransform();
		if (rotation != 0)
			g2.rotate(Math.toRadians(rotation), p.getX(), p.getY());
		double left = p.getX() + dx - ax * w;
		double top = p.getY() - dy - (1 - ay) * h;
		g2.setColor(color);
		g2.drawString(text, (float) left, (float) (top + fm.getAscent()));
		g2.setTransform(saved);
	}

	private static java.awt.Font toFont(Font font, SimpleFeature f) {
		if (font == null)
			return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
		Object family = font.getFamily() == null ? null : font.getFamily().evaluate(f);
		Object style = font.getStyle() == null ? null : font.getStyle().evaluate(f);
		Object weight = font.getWeight() == null ? null : font.getWeight().evaluate(f);
		int s = java.awt.Font.PLAIN;
		if (weight != null && "bold".equalsIgnoreCase(weight.toString()))
			s |= java.awt.Font.BOLD;
		if (style != null && ("italic".equalsIgnoreCase(style.toString()) || "oblique".equalsIgnoreCase(style.toString())))
			s |= java.awt.Font.ITALIC;
		float size = (float) number(font.getSize(), f, 10);
		return new java.awt.Font(family == null ? "SansSerif" : family.toString(), s, 1).deriveFont(size);
	}

	/** The fill's colour with its opacity as alpha; null for no fill or Fill.NULL. */
	private static Color color(Fill fill, SimpleFeature f, Color defaultColor) {
		if (fill == null || fill.getColor() == null)
			return defaultColor;
		Color c = toColor(fill.getColor().evaluate(f));
		if (c == null)
			return defaultColor;
		double opacity = Math.max(0, Math.min(1, number(fill.getOpacity(), f, 1)));
		return opacity >= 1 ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(opacity * 255));
	}

	private static Color toColor(Object value) {
		if (value instanceof Color)
			return (Color) value;
		if (value == null || value.toString().trim().length() == 0)
			return null;
		try {
			return Color.decode(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double number(Expression e, SimpleFeature f, double defaultValue) {
		Object v = e == null ? null : e.evaluate(f);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return v == null ? defaultValue : Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
}
