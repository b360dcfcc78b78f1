/*
 * Shared values for the transformers: the output encoding used by BasicXmlTransformer, icon sizes,
 * default font, padding and margins.
 */
package de.dorlevex.web.server.transform;

public class Constants {
    public static final String ENCODING = "iso-8859-1";

    public static final int DRILLDOWN_ICON_WIDTH = 14;
    public static final int DRILLDOWN_ICON_HEIGHT = 14;

    public static final int LINK_ICON_WIDTH = 12;
    public static final int LINK_ICON_HEIGHT = 12;

    public static final String DEFAULT_FONTNAME = "Arial";
    public static final int DEFAULT_FONTSIZE = 11;
    /**
     * Padding per side; BlockHelper doubles it.
     */
    public static final int DEFAULT_PADDING = 1;

    public static final int DEFAULT_HORIZONTAL_MARGIN = 5;
    public static final int DEFAULT_VERTICAL_MARGIN = 2;
}
