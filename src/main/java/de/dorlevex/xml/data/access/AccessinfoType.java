package de.dorlevex.xml.data.access;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <accessinfo>} element of a folder's {@code .access} file.
 */
public class AccessinfoType implements Serializable, IsSerializable {
	private static final long serialVersionUID = 1L;

	private List<AccessRule> content = new ArrayList<AccessRule>();

	public List<AccessRule> getContent() {
		return content;
	}
}
