/*
 * Comparator that orders repository entries by a case-insensitive name, falling back to the path
 * for ties.
 */
package de.dorlevex.web.server;

import de.dorlevex.util.file.FileUtils;
import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;

import java.util.Comparator;

public class FileComparator implements Comparator<GWTFileInfo> {

	private boolean sortByFileName;

	public FileComparator(boolean sortByFilename) {
		this.sortByFileName = sortByFilename;
	}

	/**
	 * A null title, or sorting by file name, uses the file name part of the path; equal names then
	 * fall back to the full path, also ignoring case.
	 */
	public int compare(GWTFileInfo f1, GWTFileInfo f2) {
		String n1 = f1.title;
		if (n1 == null || sortByFileName)
			n1 = FileUtils.getFileName(f1.path);
		String n2 = f2.title;
		if (n2 == null || sortByFileName)
			n2 = FileUtils.getFileName(f2.path);
		int c = n1.toLowerCase().compareTo(n2.toLowerCase());
		if (c == 0)
			c = f1.path.toLowerCase().compareTo(f2.path.toLowerCase());
		return c;
	}

}
