package de.dorlevex.xml.data.link;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A link (.link): the query to run and preset parameter values.
 */
public class LinkType implements Serializable, IsSerializable {
	private String query;
	private List<ParameterType> parameters = new ArrayList<ParameterType>();

	public String getQuery() {
		return query;
	}

	public List<ParameterType> getParameters() {
		return parameters;
	}
}
