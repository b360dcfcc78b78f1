/*
 * Normalizes a bookmark query string by parsing it into a filter and parameters, then writing it
 * back out. Parsing runs on a matrix for the locked model and cube, and that matrix is committed
 * even if parsing fails. The rebuilt string lists each filter dimension by name with one entry per
 * key id. Remaining non-dimension parameters are appended after those entries, and any path before
 * the '?' is put back in front.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class RebuildBookmarkStringImpl extends BasicWorkerWithModelLock {

	private String queryString;
	private String result;

	public RebuildBookmarkStringImpl(String model, String queryString) {
		super("Parsing filter", model);
		this.queryString = queryString;
	}

	@Override
	protected void performWithLock(IOlapProcess process, Model m, Cube cube) throws Throwable {
		// A null query leaves result null.
		if (queryString == null) {
			return;
		}
		String path = null;
		int index = queryString.indexOf("?");
		if (index >= 0) {
			// The kept path includes the '?', so "page?x=1" rebuilds as "page?" followed by the
			// new parameters. A query without '?' gets no prefix.
			path = queryString.substring(0, index + 1);
			// Remove path-info
			queryString = queryString.substring(index + 1);
		}
		
		Matrix matrix = MatrixFactory.createMatrix(m, cube, process);
		Filter filter;
		QueryParameter parameters[];
		try {
			ParameterHelper parameterHelper = new ParameterHelper(matrix);
			// Without roots, only dimensions named in the query end up in the filter.
			filter = parameterHelper.parseFilter(process, queryString, false);

			parameters = parameterHelper.parseParameters(queryString);
		}
		finally {
			matrix.commit();
		}
		
		StringBuffer b = new StringBuffer();
		// Holds, for each filter dimension with a bookmark attribute, the dimension's string form
		// joined to that attribute with "_". Parameters with such a name are not copied into the
		// result.
		Set<String> skipNames = new HashSet<String>();

		for (Dimension dimension : filter.getDimensions()) {
			String bookmarkAttribute = dimension.getBookmarkAttribute();
			if (bookmarkAttribute != null) {
				skipNames.add(dimension + "_" + bookmarkAttribute);
			}
			// Bookmark-attribute values are written back as plain dimension=keyId pairs, so
			// "Region_code=N1" becomes "Region=<id of the matched key>".
			for (Key key : filter.getKeys(dimension)) {
				if (b.length() > 0) {
					b.append("&");
				}
				b.append(URLEncoder.encode(dimension.getName(), "UTF8"));
				b.append("=");
				b.append(URLEncoder.encode(key.getId(), "UTF8"));
			}
		}
		for (QueryParameter p : parameters) {
			String name = p.getName();
			// Parameters that name a dimension were already written from the filter above. Other
			// parameters, such as the _PATTERN companions, are copied unchanged, in the order
			// parseParameters returned them.
			if (m.getDimension(name) == null && skipNames.contains(name) == false) {
				for (String value : p.getValues()) {
					if (b.length() > 0) {
						b.append("&");
					}
					b.append(URLEncoder.encode(name, "UTF8"));
					b.append("=");
					b.append(URLEncoder.encode(value, "UTF8"));
				}
			}
		}

		result = b.toString();
		if (path != null) {
			result = path + result;
		}
	}

	public String getResult() {
		return result;
	}

}
