/*
 * Serializable holder that GWT can send, bundling a path and an edit flag with a query, given both
 * as a string and as a parsed MultiplequeryType, and its result.
 */
package de.dorlevex.web.client.portal.service.user;

import com.google.gwt.user.client.rpc.IsSerializable;

import de.dorlevex.xml.data.query.MultiplequeryType;

import java.io.Serializable;

public class QueryInfo implements Serializable, IsSerializable {

	public String path;

	public boolean enableEdit;

	public String resultQueryString;

	public MultiplequeryType resultQuery;

	public String resultResult;

}
