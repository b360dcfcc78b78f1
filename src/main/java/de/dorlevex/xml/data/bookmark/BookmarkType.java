package de.dorlevex.xml.data.bookmark;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A bookmark of the portal; read and written by BookmarkHelper.
 */
public class BookmarkType implements Serializable, IsSerializable {
	public String name;
	public String type;
	public String url;
	public boolean loadOnStartup;
}
