/*
 * Result of QueryService.calcChartXML, holding the width, height, a url string, applet code and a
 * drilldown flag.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ChartInfo implements Serializable, IsSerializable {
	public int width, height;
	public String url;
	public String appletCode;
    public boolean isDrilldownChart;
}
