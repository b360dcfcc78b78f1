package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Role record of the user data source.
 */
public class RoleInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;

	public RoleInfo()
	{
	}

	public String getName()
	{
		return name;
	}
}
