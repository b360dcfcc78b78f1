package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Chat message queued for every session.
 */
public class ChatMessage
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String sender;
	public String message;
	public long timestamp;

	public ChatMessage()
	{
	}
}
