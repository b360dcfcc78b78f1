/*
 * Bundles what RepositoryService.loadQuery returns: a query both as a MultiplequeryType and as a
 * string, its path, and an edit flag.
 */
package de.dorlevex.web.client.portal.service.repository;

import com.google.gwt.user.client.rpc.IsSerializable;

import de.dorlevex.xml.data.query.MultiplequeryType;

import java.io.Serializable;

public class QueryInfo implements Serializable, IsSerializable {

	public MultiplequeryType resultQuery;

	public String resultQueryString;

	public String path;

	public boolean enableEdit;

}
