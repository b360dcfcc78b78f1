/*
 * Collects parameter names and name prefixes as shared constants. It declares getParameter so
 * callers can read parameters by those names.
 */
package de.dorlevex.web.server.transform.request;

public interface GeoRequest {
	public final static String PARAMETER_WIDTH = "width";
	public final static String PARAMETER_HEIGHT = "height";
	public final static String PARAMETER_ZOOM = "zoom";
	public final static String PARAMETER_DX = "dx";
	public final static String PARAMETER_DY = "dy";
	public static final String PREFIX_CATEGORIES = "categories";
	public static final String PREFIX_BACKGROUNDS = "backgrounds";
	public static final String PREFIX_LINKS = "links";
	public static final String PREFIX_LINKNAMES = "linknames";
	public static final String PREFIX_VALUES = "values";
	public static final String PREFIX_VALUECOLORS = "valueColors";
	public static final String PREFIX_VALUEBACKGROUNDS = "valueBackgrounds";
	public static final String PREFIX_VALUEFONTS = "valueFonts";
	public static final String PREFIX_VALUEFONTSIZES = "valueFontSizes";

	/**
	 * CachedRequest satisfies this by checking the live request first, then its cached
	 * query-string map.
	 */
	String getParameter(String parameterName);
}
