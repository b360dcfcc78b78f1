/*
 * Cleans up cached chart parameters once, at construction. For each label style that reads as
 * floating (case is ignored), it removes that style and its related on/off flags from the cached
 * map. A pie chart with no sampleLabelStyle counts as floating. When hidelinks is present on the
 * live request, it also drops every cached parameter whose name starts with url.
 */
package de.dorlevex.web.server.transform.request;

import de.dorlevex.ws.interfaces.QueryService;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class CachedEasyChartRequest extends CachedRequest {
	private static final String PARAM_HIDELINKS = "hidelinks";
	private boolean hideLinks;

	public CachedEasyChartRequest(QueryService queryService, HttpServletRequest req) {
		super(queryService, req);
		hideLinks = req.getParameter(PARAM_HIDELINKS) != null;
		correctParameters();
	}

	protected void correctParameters() {
		// No cache was loaded, so there is nothing to edit.
		if (parameters == null) {
			return;
		}
		String chart = getParameter("chart");
		if (chart == null) {
			return;
		}
		// Styles are read through getParameter, so a value on the live request wins, yet only
		// cached entries get removed.
		String sampleLabelStyle = getParameter("sampleLabelStyle");
		if (sampleLabelStyle == null && chart.equalsIgnoreCase("pie")) {
			sampleLabelStyle = "floating";
		}
		if ("floating".equalsIgnoreCase(sampleLabelStyle)) {
			parameters.remove("sampleLabelStyle");
			parameters.remove("sampleLabelsOn");
			parameters.remove("barLabelsOn");
			parameters.remove("pieLabelsOn");
		}
		String seriesLabelStyle = getParameter("seriesLabelStyle");
		if ("floating".equalsIgnoreCase(seriesLabelStyle)) {
			parameters.remove("seriesLabelStyle");
			parameters.remove("seriesLabelsOn");
		}
		String valueLabelStyle = getParameter("valueLabelStyle");
		if ("floating".equalsIgnoreCase(valueLabelStyle)) {
			parameters.remove("valueLabelStyle");
			parameters.remove("valueLabelsOn");
		}
		String barLabelStyle = getParameter("barLabelStyle");
		if ("floating".equalsIgnoreCase(barLabelStyle)) {
			parameters.remove("barLabelStyle");
			parameters.remove("sampleLabelsOn");
			parameters.remove("barLabelsOn");
		}
		if (hideLinks) {
			Set<String> removeNames = new HashSet<String>();
			// Names are collected first because removing entries from the Hashtable while
			// iterating its key set would break the fail-fast iteration.
			for (String name : parameters.keySet()) {
				if (name.startsWith("url")) {
					removeNames.add(name);
				}
			}
			for (String n : removeNames) {
				parameters.remove(n);
			}
		}
	}

}
