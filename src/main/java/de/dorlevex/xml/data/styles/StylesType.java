package de.dorlevex.xml.data.styles;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The portal styles (.styles): patterns, the first matching one wins.
 */
public class StylesType implements Serializable, IsSerializable {
	private List<PatternType> patterns = new ArrayList<PatternType>();

	public List<PatternType> getPatterns() {
		return patterns;
	}
}
