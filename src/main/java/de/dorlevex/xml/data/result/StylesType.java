/*
 * Wraps a list of StyleType entries, and getContent returns that live list. ResultType keeps its
 * styles in its own field instead.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of cell styles.
 */
public class StylesType implements Serializable, IsSerializable {
	private List<StyleType> content = new ArrayList<StyleType>();

	public List<StyleType> getContent() {
		return content;
	}
}
