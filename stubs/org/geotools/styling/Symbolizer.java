/*
 * Stand-in for GeoTools (org.geotools.styling.Symbolizer), the base of the symbolizers StyleBuilder makes for GeoChartGenerator's layer styles.
 */
package org.geotools.styling;

public abstract class Symbolizer {
}
