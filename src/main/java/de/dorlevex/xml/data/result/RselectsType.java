/*
 * Carries a result's selector bar: layout settings and one list that mixes RselectType and
 * RselectgroupType through their shared base class. It can sit at the result root or inside a
 * block.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The evaluated selectors of a block.
 */
public class RselectsType implements Serializable, IsSerializable, MultipleresultTypeContent, BlockTypeContent {
	public String orientation;
	public String horizontalAlignment;
	public String verticalAlignment;
	public String autoExecuteBody;
	public ArrayList<BasicRselectType> content = new ArrayList<BasicRselectType>();

	public List<BasicRselectType> getContent() {
		return content;
	}
}
