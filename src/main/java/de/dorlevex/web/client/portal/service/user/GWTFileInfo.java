/*
 * Serializable record of a file or folder entry that GWT can send between client and server.
 * Entries sort by display name regardless of case, where the display name is the title or, without
 * one, the path, and they compare equal by path.
 */
package de.dorlevex.web.client.portal.service.user;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GWTFileInfo implements Serializable, IsSerializable, Comparable<GWTFileInfo> {

	private static final long serialVersionUID = 1L;

	public String path;

	public String title;

	public String author;

	public String date;

	public String description;

	public String icon;

	public boolean isFolder;

	public boolean canAdmin;

	public boolean isVisible;

	@Override
	public String toString() {
		if (title != null)
			return title;
		return path;
	}

	/**
	 * When two display names match regardless of case, a case-sensitive path comparison gives them
	 * a fixed order.
	 */
	public int compareTo(GWTFileInfo other) {
		int result = this.toString().toLowerCase().compareTo(other.toString().toLowerCase());
		if (result != 0)
			return result;
		return path.compareTo(other.path);
	}

	@Override
	public boolean equals(Object o) {
		GWTFileInfo other = (GWTFileInfo)o;
		return path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return path.toLowerCase().hashCode();
	}

}
