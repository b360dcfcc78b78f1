package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * Running OLAP process: id, owning session and user, query and progress in percent.
 */
public class ProcessInfo
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;

	public String id;
	public String sessionId;
	public String query;
	public String user;
	public long timeElapsed;
	public long timeout;
	public int progress;

	public ProcessInfo()
	{
	}
}
