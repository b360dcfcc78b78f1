package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * An option of a select: key id and text.
 */
public class RselectoptionType implements Serializable, IsSerializable {
	public String id;
	public String text;
}
