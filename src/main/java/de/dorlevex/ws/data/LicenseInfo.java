package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Licence of the licence pool with its size, use and assigned users.
 */
public class LicenseInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String licensecode;
	public String licensenumber;
	public String expires;
	public String type;
	public int size;
	public int used;
	public boolean named;
	public String[] users;

	public LicenseInfo()
	{
	}
}
