/*
 * Holds a block's selector bar: layout settings and one untyped list, so selects and select groups
 * can stay mixed in document order. As BlockTypeContent, a root-level instance is moved by
 * QueryConverter into the top block.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The selectors of a block: selects and select groups.
 */
public class SelectorType implements Serializable, IsSerializable, MultipleQueryContent, BlockTypeContent {
	private String orientation;
	private String horizontalAlignment;
	private String verticalAlignment;
	private String autoExecuteBody;
	/**
	 * Callers split this list by type, for example with XMLHelper.filterContent(content,
	 * SelectType.class).
	 */
	private List<Object> content = new ArrayList<Object>();

	public String getOrientation() {
		return orientation;
	}

	public String getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public String getVerticalAlignment() {
		return verticalAlignment;
	}

	public String getAutoExecuteBody() {
		return autoExecuteBody;
	}

	public List<Object> getContent() {
		return content;
	}
}
