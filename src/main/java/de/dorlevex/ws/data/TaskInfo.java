package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Queued or running task of the engine.
 */
public class TaskInfo
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public long id;
	public long timestamp;
	public String name;
	public int priority;

	public TaskInfo()
	{
	}
}
