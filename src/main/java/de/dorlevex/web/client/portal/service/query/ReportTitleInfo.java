/*
 * Result of QueryService.calcReportTitle: the title string plus its width and height.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class ReportTitleInfo implements Serializable, IsSerializable {
	public String title;
	public int titleWidth;
	public int titleHeight;
}
