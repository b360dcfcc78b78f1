/*
 * Result of QueryService.calcTableXML, giving the width, height and a file name string.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class HtmlTableInfo implements Serializable, IsSerializable {
	public int width;
	public int height;
	public String filename;
}
