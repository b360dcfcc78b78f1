/*
 * Snapshot returned by both PortalService.getServerInfo and startSession, sent to the client over
 * GWT RPC as public fields. It groups login state and credentials, product, version and build
 * strings, service availability and role flags, display switches, a root folder, and bookmarks.
 * Unset fields arrive as null, false or zero.
 */
package de.dorlevex.web.client.portal.service.portal;

import com.google.gwt.user.client.rpc.IsSerializable;

import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;
import de.dorlevex.xml.data.bookmark.BookmarkType;

import java.io.Serializable;

public class GWTServerInfo implements Serializable, IsSerializable {

	public String product;
	public String server;
	public boolean isLoggedIn;
	public String userName;
	public String password;
	public String language;
	public String version;
	public String build;
	public boolean isUserServiceAvailable;
	public boolean isMailServiceAvailable;
	public boolean isUserAutomationEnabled;

	public String workbenchURL;
	public String sessionId;
	/**
	 * Has the same int type and name as the sessionVersion parameter that PortalService.endSession
	 * takes.
	 */
	public int sessionVersion;
	public boolean isThinUser;
	public boolean isPowerUser;
	public boolean isAdmin;
	public boolean isManager;
	public boolean isDefaultUser;

	public String stylesheet;
	public String logo;
	public String defaultEmailSender;

	public boolean hidePortal;
	public boolean hideToolbar;
	public boolean mobileHideNavigation;
	public boolean showLogin;

	public GWTFileInfo rootFolder;
	public BookmarkType[] bookmarks;
	public int keepAliveInterval;

}
