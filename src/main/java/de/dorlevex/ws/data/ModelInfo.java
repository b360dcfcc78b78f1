/*
 * Carries one model's state for transport: its lifecycle state code, progress, last message,
 * config text, permission flags, facts with their type codes, dimension, cache and cube
 * descriptions, and lock counts. Besides plain accessors, getDimension looks up an entry of
 * dimensionInfos by name.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class ModelInfo 
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;
	
	/**
	 * Values for state. STATE_UNDEFINED is -1, so 0 is STATE_CLOSED, which is also the value a new
	 * instance holds before setState is called.
	 */
	public static final int STATE_UNDEFINED = -1;
	public static final int STATE_CLOSED = 0;
	public static final int STATE_BUILD = 1;
	public static final int STATE_ONLINE = 2;
	public static final int STATE_SYNC = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_CLOSING = 5;

	public String name;
	public int state;
	public double progress;
	public String lastMessage;
	public String config; 
	public boolean canExecute;
	public boolean canAdmin;
	public KeyInfo[] facts;
	/**
	 * Kept as a separate int array beside facts; nothing in this class ties its length to that of
	 * facts.
	 */
	public int[] factTypes;
	public DimensionInfo[] dimensionInfos;
	public CacheInfo[] cacheInfos;
	public CubeInfo[] cubeInfos;
	public int readLocks;
	public int writeLocks;
	

	
	public ModelInfo() {
		
	}
	
	public int getState(){
		return state;
	}
	
	public void setState(int state){
		this.state = state;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public DimensionInfo[] getDimensionInfos() {
		return dimensionInfos;
	}
	
	public void setDimensionInfos(DimensionInfo[] dimensionInfos) {
		this.dimensionInfos = dimensionInfos;
	}
	
	public double getProgress()
	{
		return progress;
	}
	
	public void setProgress(double progress){
		this.progress = progress;
	}
	
	public String getLastMessage()
	{
		return lastMessage;
	}
	
	public void setLastMessage(String lastMessage){
		this.lastMessage = lastMessage;
	}
	
	public boolean isCanExecute(){
		return canExecute;
	}
	
	public void setCanExecute(boolean canExecute)
	{
		this.canExecute = canExecute;
	}
	public boolean isCanAdmin(){
		return canAdmin;
	}
	
	public void setCanAdmin(boolean canAdmin){
		this.canAdmin = canAdmin;
	}
	
	public KeyInfo[] getFacts(){
		return facts;
	}
	
	public void setFacts(KeyInfo[] facts)
	{
		this.facts = facts;
	}

	public int[] getFactTypes(){
		return factTypes;
	}
	
	public void setFactTypes(int[] factTypes)
	{
		this.factTypes = factTypes;
	}
	
	public void setConfig(String config){
		this.config = config;
	}
	
	public String getConfig(){
		return config;
	}

	public CubeInfo[] getCubeInfos(){
		return cubeInfos;
	}
	
	public void setCubeInfos(CubeInfo[] cubeInfos){
		this.cubeInfos = cubeInfos;
	}

	public void setCacheInfos(CacheInfo[] cacheInfos){
		this.cacheInfos = cacheInfos;
	}
	
	public CacheInfo[] getCacheInfos(){
		return cacheInfos;
	}
	
	public void setReadLocks(int readLocks){
		this.readLocks = readLocks;
	}
	
	public int getReadLocks(){
		return readLocks;
	}
	
	public void setWriteLocks(int writeLocks){
		this.writeLocks = writeLocks;
	}
	
	public int getWriteLocks(){
		return writeLocks;
	}

	/**
	 * A linear scan that returns the first dimension whose getName() equals name, or null when
	 * dimensionInfos is null or nothing matches; a null name also yields null. Each element and
	 * its name must be non-null, because getName().equals is called on every entry reached before
	 * a match.
	 */
	public DimensionInfo getDimension(String name) {
		if(dimensionInfos == null) return null;
		for(int n=0; n<dimensionInfos.length; n++){
			if(dimensionInfos[n].getName().equals(name)) {
				return dimensionInfos[n];
			}
		}
		return null;
	}	
}
