/*
 * GWT-serializable holder of option and default-selection string arrays, plus width, height,
 * dimension, title and description, with the sizes kept as strings.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SelectorInfo implements Serializable, IsSerializable {
	public String[] resultOptions;
	public String[] resultDefaultSelection;
	public String resultWidth;
	public String resultHeight;
	public String resultDimension;
	public String resultTitle;
	public String description;
}
