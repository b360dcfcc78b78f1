/*
 * GWT-serializable holder of a table id, an HTML string, and the y and height ints.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TableBodyInfo implements Serializable, IsSerializable {
	public String tableId;
	public String html;
	public int y, height;
}
