/*
 * Stand-in for GeoAPI (org.opengis.filter.expression.Expression), written from the styles GeoChartGenerator
 * builds with StyleBuilder.attributeExpression/literalExpression: a value taken from a feature's attribute
 * or a constant.
 */
package org.opengis.filter.expression;

public interface Expression {

	/** The value for this feature (a SimpleFeature, or null for literals). */
	Object evaluate(Object feature);
}
