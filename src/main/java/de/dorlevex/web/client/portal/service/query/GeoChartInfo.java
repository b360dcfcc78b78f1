/*
 * Result of QueryService.calcGeoChartXML: the width, height, an image map string and a url.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GeoChartInfo implements Serializable, IsSerializable {
    public int width, height;
    public String imageMap;
    public String url;
}
