/*
 * A public-field record for one level of a dimension, with no logic, serializable both through
 * Java serialization and through GWT RPC.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Level of a dimension.
 */
public class LevelInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public int level;
	public String dimension;
	public String name;
	public String caption;
	public boolean visible;

	public LevelInfo()
	{
	}
}
