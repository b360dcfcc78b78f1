/*
 * Holds one log record as plain strings (id, parentid, serverity, message and timestamp) with
 * accessors. Nothing is parsed or validated, so the timestamp keeps whatever text form it was set
 * with.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class LogEntry
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;
	
	public String id;
	public String parentid;
	public String serverity;
	public String message;
	public String timestamp;
	
	/**
	 * GWT RPC needs a no-argument constructor to create the entry before its fields are set.
	 */
	public LogEntry(){
		
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getId(){
		return id;
	}
	
	public void setParentid(String parentid){
		this.parentid = parentid;
	}
	
	public String getParentid(){
		return parentid;
	}
	
	public void setTimestamp(String timestamp){
		this.timestamp = timestamp;
	}
	
	public String getTimestamp()
	{
		return timestamp;
	}
	
	public void setServerity(String serverity){
		this.serverity = serverity;
	}
	
	public String getServerity()
	{
		return serverity;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}
}
