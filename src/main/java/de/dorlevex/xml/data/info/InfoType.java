/*
 * Holds a folder's title, description, icon name and a sort flag. It is marked for both Java and
 * GWT RPC serialization, and only getters are declared.
 */
package de.dorlevex.xml.data.info;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * The description of a repository folder (.info).
 */
public class InfoType implements Serializable, IsSerializable {
	private String title;
	private String description;
	private String icon;
	/**
	 * False unless set.
	 */
	private boolean sortByFilename;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isSortByFilename() {
		return sortByFilename;
	}
}
