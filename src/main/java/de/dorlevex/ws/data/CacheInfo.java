package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Cache of a model with its size and time of the last check.
 */
public class CacheInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public long size;
	public long lastCheck;

	public CacheInfo()
	{
	}
}
