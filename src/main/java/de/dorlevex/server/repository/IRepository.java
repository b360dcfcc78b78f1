/*
 * Declares the repository operations: existence and timestamp queries, loading, storing and
 * deleting resources, listing, renaming, copying, creating and deleting folders, access checks,
 * per-path user locks and the repository path.
 */
package de.dorlevex.server.repository;

public interface IRepository {

	/**
	 * Access names that can be passed as the access argument of checkAccess.
	 */
	public static final String ACCESS_EXECUTE = "execute";
	public static final String ACCESS_ADMIN = "admin";
	
	public boolean resourceExists(String path) throws Exception;
	public long getResourceTimestamp(String path) throws Exception;
	
	public byte[] loadResource(String path) throws Exception;

	public void deleteResource(String path) throws Exception;

	public String[] listResources(String folder, String pattern) throws Exception;
	public String[] listFolders(String folder, String pattern) throws Exception;

	public void storeResource(String path, byte[] data) throws Exception;

	public void renameFolder(String oldName, String newName) throws Exception;
	public void renameResource(String oldName, String newName) throws Exception;

	public void copyFolder(String oldName, String newName) throws Exception;
	public void copyResource(String oldName, String newName) throws Exception;
	
	public void createFolder(String folder) throws Exception;
	public void deleteFolder(String folder) throws Exception;

	/**
	 * The user is given as a HasRoles, so the check can use both the user name and role
	 * membership.
	 */
	public boolean checkAccess(HasRoles user, String resource, String access) throws Exception;
	
	public String getResourceLock(String path) throws Exception;
	public void lockResource(String path, String user) throws Exception;
	public void unlockResource(String path) throws Exception;
	/**
	 * Unlike the other lock methods, this takes no path and declares no checked exception.
	 */
	public void removeLocks();
	
	public String getPath() throws Exception;
	
}
