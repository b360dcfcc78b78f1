package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * User record of the user data source: name, password, group and roles.
 */
public class UserInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public String password;
	public String groupName;
	public String[] roles;

	public UserInfo()
	{
	}
}
