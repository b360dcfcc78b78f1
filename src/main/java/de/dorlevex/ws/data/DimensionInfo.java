package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Dimension of a model or cube with its root key, attributes and levels.
 */
public class DimensionInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public String caption;
	public boolean building;
	public boolean visible;
	public boolean factDimension;
	public int keyCount;
	public long lastRebuild;
	public KeyInfo rootKey;
	public AttributeInfo[] attributes;
	public LevelInfo[] levels;

	public DimensionInfo()
	{
	}

	public String getName()
	{
		return name;
	}
}
