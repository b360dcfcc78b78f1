package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Level of a dimension.
 */
public class LevelInfo
implements Serializable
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
