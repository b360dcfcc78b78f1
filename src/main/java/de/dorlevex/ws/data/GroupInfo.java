package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Group record of the user data source: name, parent group and roles.
 */
public class GroupInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public String parentName;
	public String[] roles;

	public GroupInfo()
	{
	}
}
