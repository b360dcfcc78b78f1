package de.dorlevex.xml.data.link;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A preset parameter of a link: a dimension name and its values.
 */
public class ParameterType implements Serializable, IsSerializable {
	private String name;
	private List<ValueType> values = new ArrayList<ValueType>();

	public String getName() {
		return name;
	}

	public List<ValueType> getValues() {
		return values;
	}
}
