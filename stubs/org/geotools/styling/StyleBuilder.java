/*
 * Stand-in for GeoTools (org.geotools.styling.StyleBuilder), written from GeoChartGenerator's style building:
 * polygon, point and text symbolizers, fills, strokes, marks, fonts, point placements, styles with a scale
 * range, feature type styles, and attribute/literal expressions.
 */
package org.geotools.styling;

import java.awt.Color;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;

public class StyleBuilder {

	public PolygonSymbolizer createPolygonSymbolizer() {
		return new PolygonSymbolizer();
	}

	/** A point symbolizer whose graphic has no marks yet (the renderer then draws a grey square). */
	public PointSymbolizer createPointSymbolizer() {
		return new PointSymbolizer();
	}

	public TextSymbolizer createTextSymbolizer() {
		return new TextSymbolizer();
	}

	public Fill createFill(Color color) {
		return createFill(color, 1);
	}

	public Fill createFill(Color color, double opacity) {
		return new Fill(literal(color), literal(opacity));
	}

	public Fill createFill(Expression color) {
		return new Fill(color, literal(1.0));
	}

	public Stroke createStroke(Color color) {
		return new Stroke(literal(color), literal(1.0));
	}

	public Stroke createStroke(Expression color, Expression width) {
		return new Stroke(color, width);
	}

	public Mark createMark(String wellKnownName, Color fillColor) {
		return new Mark(literalExpression(wellKnownName), createFill(fillColor), null);
	}

	public Mark createMark(Expression wellKnownName, Fill fill, Stroke stroke) {
		return new Mark(wellKnownName, fill, stroke);
	}

	public Font createFont(String fontFamily, int fontSize) {
		return new Font(literalExpression(fontFamily), literalExpression("normal"), literalExpression("normal"),
				literalExpression(fontSize));
	}

	public Font createFont(Expression fontFamily, Expression fontStyle, Expression fontWeight, Expression fontSize) {
		return new Font(fontFamily, fontStyle, fontWeight, fontSize);
	}

	public PointPlacement createPointPlacement(double anchorX, double anchorY, double rotation) {
		return new PointPlacement(anchorX, anchorY, 0, 0, rotation);
	}

	public PointPlacement createPointPlacement(double anchorX, double anchorY, double displacementX, double displacementY,
			double rotation) {
		return new PointPlacement(anchorX, anchorY, displacementX, displacementY, rotation);
	}

	/** A style showing the symbolizer between the two scale denominators. */
	public Style createStyle(Symbolizer symbolizer, double minScale, double maxScale) {
		Style style = new Style();
		style.featureTypeStyles().add(new FeatureTypeStyle(new Symbolizer[] { symbolizer }, minScale, maxScale));
		return style;
	}

	public Style createStyle() {
		return new Style();
	}

	/**
	 * The feature type name is ignored in this stub, unlike GeoTools, where it is kept on the new
	 * feature type style. Here the symbolizers always show at every scale from 0 to infinity.
	 */
	public FeatureTypeStyle createFeatureTypeStyle(String featureTypeName, Symbolizer[] symbolizers) {
		return new FeatureTypeStyle(symbolizers, 0, Double.POSITIVE_INFINITY);
	}

	public Expression attributeExpression(final String attributeName) {
		return new Expression() {
			public Object evaluate(Object feature) {
				return feature instanceof SimpleFeature ? ((SimpleFeature) feature).getAttribute(attributeName) : null;
			}
		};
	}

	public Expression literalExpression(String value) {
		return literal(value);
	}

	public Expression literalExpression(int value) {
		return literal(value);
	}

	public Expression literalExpression(double value) {
		return literal(value);
	}

	private static Expression literal(final Object value) {
		return new Expression() {
			public Object evaluate(Object feature) {
				return value;
			}
		};
	}
}
