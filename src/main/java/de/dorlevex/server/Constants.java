/*
 * Shared constants for the server: reserved attribute, dimension and level names, the expression
 * cache size, icon sizes, default font and layout metrics, the keys under which session data is
 * stored, and the file extensions and reserved folder and file names used in the repository and
 * data folders.
 */
package de.dorlevex.server;

public class Constants
{
  public static final long serialVersionUID = 1L;
  /**
   * Unique identifier of this domain
   */
  public static final String LICENSE = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
  public static final String ATTRIBUTENAME_FORMAT = "__format";
  public static final String ATTRIBUTENAME_TYPE = "__type";
  public static final String ATTRIBUTENAME_UNIT = "__unit";
  public static final String DIMENSIONNAME_LINE = "LINE_DIMENSION";
  public static final String LEVELNAME_LINE = "LINE";
  /**
   * Number of compiled query expressions that will be cached
   */
  public static final int EXPRESSION_CACHE_SIZE = 10;
  public static final int DRILLDOWN_ICON_WIDTH = 12;
  public static final int DRILLDOWN_ICON_HEIGHT = 13;
  public static final int LINK_ICON_WIDTH = 12;
  public static final int LINK_ICON_HEIGHT = 12;
  /**
   * Name of default font family
   */
  public static final String DEFAULT_FONTNAME = "Arial";
  /**
   * Height of default font in pixel
   */
  public static final int DEFAULT_FONTSIZE = 11;
  public static final int DEFAULT_PADDING = 1;
  public static final int DEFAULT_HORIZONTAL_MARGIN = 5;
  public static final int DEFAULT_VERTICAL_MARGIN = 2;
  public static final String DEFAULT_HIGHLIGHT_COLOR = "#ff8";
  /**
   * Every session key starts with iolapWS.session; SESSION_ID has no dot before id, while the
   * others do.
   */
  public static final String SESSION_ID = "iolapWS.sessionid";
  public static final String SESSION_LICENSE_NUM = "iolapWS.session.licenseNumber";
  public static final String SESSION_LOCALE = "iolapWS.session.locale";
  public static final String SESSION_TYPE = "iolapWS.session.type";
  public static final String SESSION_USER = "iolapWS.session.user";
  public static final String SESSION_ROLES = "iolapWS.session.roles";
  public static final String SESSION_ISNAMED = "iolapWS.session.isNamed";
  /**
   * SynchronizeTimerTask treats any repository resource ending in this extension as a model
   * configuration and takes the text before the last dot as the model name, so sales.config names
   * model sales; changing the value changes which resources are considered for auto-start.
   */
  public static final String EXTENSION_CONFIG = ".config";
  public static final String EXTENSION_QUERY = ".query";
  public static final String EXTENSION_RESULT = ".result";
  public static final String EXTENSION_PDF = ".pdf";
  public static final String EXTENSION_LINK = ".link";
  public static final String EXTENSION_CRONTAB = ".crontab";
  public static final String FOLDER_CRONTABS = ".crontabs";
  public static final String FOLDER_BOOKMARKS = ".bookmarks";
  public static final String FOLDER_EXPRESSIONS = ".expressions";
  public static final String FILENAME_ACCESS = ".access";
  public static final String FILENAME_INFO = ".info";
}
