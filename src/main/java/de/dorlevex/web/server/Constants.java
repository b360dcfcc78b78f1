/*
 * Shared names for the web tier: environment keys for configuration such as the web service URL,
 * default login, mail, mobile display and repository path, session attribute keys, the character
 * encoding, file extensions for stored queries, pivots and links, and a default highlight color.
 * Holding only constants, it lets servlets and helpers agree on each key through one definition.
 */
package de.dorlevex.web.server;

public interface Constants {

	long	 serialVersionUID		    = 210L;

	/**
	 * Character encoding name, given as a literal string here.
	 */
	public static final String ENCODING = "iso-8859-1";

	/**
	 * The ENV_ values are bare key names without any prefix, unlike the session attribute keys
	 * below.
	 */
	public static final String ENV_WEBSERVICE_DISPATCHER = "webserviceDispatcher";

	public static final String ENV_WEBSERVICE_URL = "webserviceUrl";

	public static final String ENV_WEB_URL = "webUrl";

	public static final String ENV_DEFAULT_USER = "defaultUser";

	public static final String ENV_DEFAULT_PASSWORD = "defaultPassword";

	public static final String ENV_ENABLE_GUEST_LOGIN = "enableGuestLogin";

	public static final String ENV_ENABLE_USER_AUTOMATION = "enableUserAutomation";

	public static final String ENV_ENABLE_APPLETS = "enableApplets";

	public static final String ENV_MAIL_SESSION = "mailSessionName";

	public static final String ENV_MAIL_FROM = "mailFrom";

	public static final String ENV_SERVER_NAME = "serverName";

	public static final String ENV_KEEP_ALIVE_INTERVAL = "keepAliveInterval";

	public static final String ENV_WORKBENCH_CONTEXT = "workbenchContext";

	public static final String ENV_REPOSITORY_PATH = "repositoryPath";

	public static final String ENV_FONT_FOLDER = "fontFolder";

	public static final String ENV_MOBILE_WIDTH = "mobileWidth";

	public static final String ENV_MOBILE_MAXSCALE = "mobileMaxScale";

	public static final String ENV_MOBILE_HIDE_NAVIGATION = "mobileHideNavigation";

	/**
	 * Prefix for session attribute keys, e.g. SESSIONATTRIBUTE_SESSIONID becomes
	 * "iolap.sessionId".
	 */
	public static final String SESSIONPREFIX = "iolap.";

	public static final String SESSIONATTRIBUTE_SESSION_VERSION = SESSIONPREFIX+"sessionVersion";

	public static final String SESSIONATTRIBUTE_SESSIONID = SESSIONPREFIX+"sessionId";

	public static final String SESSIONATTRIBUTE_COOKIES = SESSIONPREFIX+"cookies";

	public static final String SESSIONATTRIUBTE_USER = SESSIONPREFIX+"username";

	public static final String SESSIONATTRIBUTE_AUTH_USER = SESSIONPREFIX+"auth.user";

	public static final String SESSIONATTRIBUTE_AUTH_PASSWORD = SESSIONPREFIX+"auth.password";

	public static final String SESSIONATTRIBUTE_WEBSERVICE_URL = SESSIONPREFIX+"service.webserviceUrl";

	public static final String SESSIONATTRIBUTE_LOGOUT_LISTENER = SESSIONPREFIX+"service.logoutListener";

	public static final String SESSIONATTRIBUTE_IS_ADMINISTRATOR = SESSIONPREFIX+"isAdministrator";

	public static final String SESSIONATTRIBUTE_IS_POWERUSER = SESSIONPREFIX+"isPowerUser";

	public static final String SESSIONATTRIBUTE_IS_THINUSER = SESSIONPREFIX+"isThinUser";

	public static final String SESSIONATTRIBUTE_IS_MANAGER = SESSIONPREFIX+"isManager";

	/**
	 * Unlike the other session attributes, this key is used without the prefix.
	 */
	public static final String SESSIONATTRIBUTE_IS_AUTO_LOGGED_IN = "isAutoLoggedIn";

	public static final String SESSIONATTRIBUTE_LOCALE = SESSIONPREFIX+"locale";

	public static final String SESSIONATTRIBUTE_HIDE_PORTAL = SESSIONPREFIX+"hidePortal";

	public static final String SESSIONATTRIBUTE_HIDE_PORTAL_PERMANENT = SESSIONPREFIX+"hidePortalPermanent";

	public static final String SESSIONATTRIBUTE_HIDE_TOOLBAR = SESSIONPREFIX+"hideToolbar";

	/**
	 * These four keys name the session attributes for the license, query, repository and user
	 * service clients that BasicServiceImpl works with.
	 */
	public static final String SESSIONATTRIBUTE_SERVICE_QUERYSERVICE = SESSIONPREFIX+"queryService";

	public static final String SESSIONATTRIBUTE_SERVICE_LICENSESERVICE = SESSIONPREFIX+"licenseService";

	public static final String SESSIONATTRIBUTE_SERVICE_REPOSITORYSERVICE = SESSIONPREFIX+"repositoryService";

	public static final String SESSIONATTRIBUTE_SERVICE_USERSERVICE = SESSIONPREFIX+"userService";

	/**
	 * File name extensions, each including the leading dot.
	 */
	public static final String EXTENSION_QUERY = ".query";

	public static final String EXTENSION_PIVOT = ".pivot";

	public static final String EXTENSION_LINK = ".link";

	public static final String DEFAULT_HIGHLIGHT_COLOR = "#ff8";

}
