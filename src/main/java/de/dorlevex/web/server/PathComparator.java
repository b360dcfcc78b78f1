/*
 * Comparator that orders repository entries by full path, ignoring case by comparing upper-cased
 * paths.
 */
package de.dorlevex.web.server;

import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;

import java.util.Comparator;

public class PathComparator implements Comparator<GWTFileInfo> {

	public int compare(GWTFileInfo f1, GWTFileInfo f2) {
		return f1.path.toUpperCase().compareTo(f2.path.toUpperCase());
	}

}
