package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Key of a dimension as the services hand it out: id, parent, level and texts.
 */
public class KeyInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String id;
	public String dimension;
	public String parentid;
	public String defaultText;
	public String text;
	public int level;
	public boolean visible;

	public KeyInfo()
	{
	}
}
