/*
 * GWT-serializable holder of a width, a height and an array of ResultType entries.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import de.dorlevex.xml.data.result.ResultType;

import java.io.Serializable;

public class ResultInfo implements Serializable, IsSerializable {
	public int width, height;
	public ResultType[] results;
}
