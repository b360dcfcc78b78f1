/*
 * Holds the names of the JNDI environment entries that EngineConfiguration resolves under
 * java:comp/env, grouped by area. Each constant's value is the name of the entry, not the setting
 * itself.
 */
package de.dorlevex.ws.engineconfig;

public interface Constants {

	// Use interface as ENV storage for symmetric use
	// of the property names

	public static final String ENV_REPOSITORY_PATH = "repositoryPath";
	public static final String ENV_REPOSITORY_DATASOURCE = "repositoryDataSource";
	public static final String ENV_USE_VERSIONS = "useVersions";
	/**
	 * This entry is read as a String. If the entry is missing or empty, getDataPath returns null
	 * instead of failing.
	 */
	public static final String ENV_DATA_PATH = "dataPath";
	public static final String ENV_SERVERNAME = "serverName";
	public static final String ENV_CLUSTERRNAME = "clusterName";

	// btree
	public static final String ENV_BTREE_READ_BUFFER = "btreeReadBuffer";
	/**
	 * Passed to ControlledBTree.setBuildBufferSize. This entry and the other B-tree entries must
	 * be Integers except the overload entry, which must be a Double.
	 */
	public static final String ENV_BTREE_WRITE_BUFFER = "btreeWriteBuffer";
	public static final String ENV_BTREE_NODE_SIZE = "btreeNodeSize";
	/**
	 * Values other than 4 are used as both ControlledBTree modes.
	 */
	public static final String ENV_BTREE_MODE = "btreeMode";
	public static final String ENV_BTREE_COMPRESSION = "btreeCompression";
	public static final String ENV_BTREE_OVERLOAD = "btreeOverload";
	
	// model-settings
	public static final String ENV_TASKWORKERS = "taskWorkers";
	/**
	 * Seconds are multiplied by 1000, so 30 gives 30000. If the entry is missing,
	 * getTransactionTimeout throws.
	 */
	public static final String ENV_TRANSACTION_TIMEOUT = "transactionTimeout";
	public static final String ENV_MAX_MEMORY_NODES = "maxMemoryNodes";
	/**
	 * When this entry is absent, the default is 60 * 60000 = 3600000.
	 */
	public static final String ENV_TEMP_IDLE_MODEL_SHUTDOWN_TIME = "tempIdleModelShutdownTime";
	public static final String ENV_PERSISTENT_COLLECTION_LIMIT = "persistentCollectionLimit";
	/**
	 * Must be a Boolean. If it is missing, isOffline throws a RuntimeException.
	 */
	public static final String ENV_OFFLINE_MODE = "offlineMode";
	
//	 EVENTS
	public static final String ENV_EVENT_DATASOURCE = "eventDataSource";
	public static final String ENV_EVENT_PATH = "eventPath";
	public static final String ENV_MAXEVENTAGE = "maxEventAge";
	/**
	 * A blank value turns off the user datasource, so getUserDatasource returns null.
	 */
	public static final String ENV_USER_DATASOURCE = "userDataSource";

	// MAIL
	public static final String ENV_MAIL_SESSIONNAME = "mailSessionName";
	/**
	 * Both mail entries are plain Strings. The mail session entry instead names a second JNDI
	 * entry that must hold a javax.mail Session.
	 */
	public static final String ENV_MAIL_SYSTEM_FROM = "mailSystemFrom";
	public static final String ENV_MAIL_SYSTEM_RECIPIENT = "mailSystemRecipient";

	
	// rolenames
	public static final String ENV_ROLENAME_BASIC = "basicRoleName";
	/**
	 * The role entries fall back to "iolapUser", "iolapAdmin", "iolapManager" and
	 * "iolapPowerUser".
	 */
	public static final String ENV_ROLENAME_ADMIN = "adminRoleName";
	public static final String ENV_ROLENAME_MANAGER = "managerRoleName";
	public static final String ENV_ROLENAME_POWERUSER = "powerUserRoleName";
	
	// license
	public static final String ENV_LICENSE_FILE = "licenseFilename";

	// grid
	
	public static final String ENV_NEGATIVE_BACKGROUND = "negativeBackground";
	public static final String ENV_NEGATIVE_FOREGROUND = "negativeForeground";

	/**
	 * The color entries are passed in background/foreground pairs to
	 * QueryProcessorImpl.setExceptionColors. A missing entry passes null.
	 */
	public static final String ENV_EXCEPTION_BACKGROUND_RED = "exceptionBackgroundRed";
	public static final String ENV_EXCEPTION_FOREGROUND_RED = "exceptionForegroundRed";

	public static final String ENV_EXCEPTION_BACKGROUND_YELLOW = "exceptionBackgroundYellow";
	public static final String ENV_EXCEPTION_FOREGROUND_YELLOW = "exceptionForegroundYellow";

	public static final String ENV_EXCEPTION_BACKGROUND_GREEN = "exceptionBackgroundGreen";
	public static final String ENV_EXCEPTION_FOREGROUND_GREEN = "exceptionForegroundGreen";

	
}
