/*
 * A plain data holder for one attribute of a dimension, with public fields and no logic, carried
 * by both Java serialization and GWT RPC.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Attribute of a dimension.
 */
public class AttributeInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public String dimension;
	public String targetDimension;
	public boolean unique;
	public boolean visible;
	public int type;

	public AttributeInfo()
	{
	}
}
