package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A named expression of a block; its result is handed on as a result attribute.
 */
public class AttributeType implements Serializable, IsSerializable, MultipleQueryContent, BlockTypeContent {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
