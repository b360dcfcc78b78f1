/*
 * Carries the state of one cube between server and client: name, type, build status and timing,
 * size, error text, unmapped key count, dimensions, facts and a cron pattern. All of these are
 * public fields, most with bean accessors. Implementing both Serializable and GWT's IsSerializable
 * lets the same object travel by Java serialization and by GWT RPC.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class CubeInfo 
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;
	
	public String name;
	public String type;
	public boolean visible;
	public boolean building;
	public boolean offlineAvailable;
	public double progress;
	public long size;
	public long lastRebuild;
	public long lastBuildDuration;
	public String lastErrorMessage;
	public long unmappedKeys;
	public DimensionInfo[] dimensions;
	/**
	 * Unlike the other fields, facts has no getter or setter. Code that goes through accessors
	 * will not see it; it is reached only through the public field.
	 */
	public KeyInfo[] facts;
	
	/**
	 * Cron Calendar Expression
	 */
	public String cronPattern;

	/**
	 * GWT RPC needs a no-argument constructor to create the object before filling its fields.
	 */
	public CubeInfo()
	{
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getCronPattern()
	{
		return cronPattern;
	}
	
	public void setCronPattern(String cronPattern)
	{
		this.cronPattern = cronPattern;
	}
	
	public boolean isBuilding(){
		return building;
	}
	
	public void setBuilding(boolean building)
	{
		this.building = building;
	}
	
	public boolean isOfflineAvailable(){
		return offlineAvailable;
	}
	
	public void setOfflineAvailable(boolean offlineAvailable)
	{
		this.offlineAvailable = offlineAvailable;
	}
	
	public long getLastBuildDuration()
	{
		return lastBuildDuration;
	}
	
	public void setLastBuildDuration(long lastBuildDuration)
	{
		this.lastBuildDuration = lastBuildDuration;
	}
	
	public String getLastErrorMessage(){
		return lastErrorMessage;
	}
	
	public void setLastErrorMessage(String lastErrorMessage)
	{
		this.lastErrorMessage = lastErrorMessage;
	}
	
	public long getLastRebuild(){
		return lastRebuild;
	}
	
	public void setLastRebuild(long lastRebuild)
	{
		this.lastRebuild = lastRebuild;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public double getProgress(){
		return progress;
	}
	
	public void setProgress(double progress)
	{
		this.progress = progress;
		
	}
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	public long getUnmappedKeys()
	{
		return unmappedKeys;
	}
	
	public void setUnmappedKeys(long unmappedKeys)
	{
		this.unmappedKeys = unmappedKeys;
	}
	
	public DimensionInfo[] getDimensions()
	{
		return dimensions;
	}
	
	public void setDimensions(DimensionInfo[] dimensions)
	{
		this.dimensions = dimensions;
	}

}
