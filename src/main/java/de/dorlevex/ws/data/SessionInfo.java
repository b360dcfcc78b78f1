/*
 * Describes one session for transport as text fields: id, lastactivity, user, language and
 * usedLicense. Each field has a getter and a setter, and none is parsed or checked.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class SessionInfo
implements Serializable, IsSerializable
{
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String lastactivity;
	public String user;
	public String language;
	public String usedLicense;

	/**
	 * GWT RPC needs a no-argument constructor to build the object before its fields are set.
	 */
	public SessionInfo(){
		
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getId(){
		return id;
	}
	
	public void setLastactivity(String lastactivity){
		this.lastactivity = lastactivity;
	}
	
	public String getLastactivity()
	{
		return lastactivity;
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public String getUser(){
		return user;
	}
	
	public void setLanguage(String language){
		this.language = language;
	}
	
	public String getLanguage(){
		return language;
	}
	
	public String getUsedLicense()
	{
		return usedLicense;
	}
	
	public void setUsedLicense(String usedLicense) {
		this.usedLicense = usedLicense;
	}
}
