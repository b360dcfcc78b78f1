package de.dorlevex.xml.data.link;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A value of a link parameter.
 */
public class ValueType implements Serializable, IsSerializable {
	private String value;

	public String getValue() {
		return value;
	}
}
