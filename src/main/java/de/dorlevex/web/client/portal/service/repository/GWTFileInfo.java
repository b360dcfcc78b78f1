/*
 * Describes one repository file or folder so it can be sent over GWT RPC and sorted in lists.
 */
package de.dorlevex.web.client.portal.service.repository;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GWTFileInfo implements Serializable, IsSerializable, Comparable<GWTFileInfo> {

	private static final long serialVersionUID = 1L;

	public boolean isFolder;

	public String path;

	public String title;

	public String author;

	public String date;

	public String description;

	public String icon;

	public boolean canAdmin;

	public boolean isVisible;

	@Override
	public String toString() {
		if (title != null ) {
			return title;
		}
		return path;
	}

	/**
	 * Orders case-insensitively by the displayed text, which is the title or else the path. For
	 * titles "Reports" and "reports" the lowercase comparison gives 0, so the case-sensitive path
	 * decides.
	 */
	public int compareTo(GWTFileInfo other) {
		int res = this.toString().toLowerCase().compareTo(other.toString().toLowerCase());
		if (res != 0) {
			return res;
		}
		return this.path.compareTo(other.path);
	}

	@Override
	public boolean equals(Object obj) {
		GWTFileInfo resObj = (GWTFileInfo) obj;
		return this.path.equals(resObj.path);
	}

	@Override
	public int hashCode() {
		return path.toLowerCase().hashCode();
	}

}
