/*
 * Declares the calls a client makes to a remote repository of folders and resources addressed by
 * String paths. It covers listing, creating, copying, renaming and deleting them, reading and
 * writing resource content as bytes, password encryption, access checks and locking. Every method
 * except getRepositoryPath declares SOAPException. getRepositoryPath declares plain Exception, so
 * its callers have to catch the broader type.
 */
package de.dorlevex.ws.interfaces;

import de.dorlevex.soap.client.SOAPException;

public interface RepositoryService
{
    /**
     * String constants, the same type as the type parameter of checkAccess.
     */
    public static final String ACCESS_EXECUTE = "execute";
    public static final String ACCESS_ADMIN   = "admin";
    
    public void ping() throws SOAPException;
    
    public String getRepositoryPath() throws Exception;
    
    public String[] listFolders(String path, String type) throws SOAPException;
    public void createFolder(String path) throws SOAPException;
    public void renameFolder(String path, String newPath) throws SOAPException;
    public void copyFolder(String path, String newPath) throws SOAPException;
    public void deleteFolder(String path) throws SOAPException;
    
    public String[] listCrontabs(boolean onlyActive) throws SOAPException;
    public String[] listResources(String ruleOrPath, String type) throws SOAPException;
    
    public boolean resourceExists(String path) throws SOAPException;
    public long getResourceTimestamp(String path) throws SOAPException;
    /**
     * loadResource returns the content as a byte array, and storeResource takes content of that
     * same type.
     */
    public byte[] loadResource(String path) throws SOAPException;
    public void storeResource(String path, byte[] content) throws SOAPException;
    public void encryptResource(String path, String password) throws SOAPException;
    public void decryptResource(String path, String password) throws SOAPException;
    public boolean isEncrypted(String path) throws SOAPException;
    public void copyResource(String path, String newPath) throws SOAPException;
    public void renameResource(String path, String newPath) throws SOAPException;
    public void deleteResource(String path) throws SOAPException;
    /**
     * Takes its content as a String, unlike storeResource, which takes bytes.
     */
    public String setTemporaryResource(String data, String extension) throws SOAPException;
    
    public boolean checkAccess(String type, String path) throws SOAPException;
    public void lockResource(String path) throws SOAPException;
    public String getResourceLock(String path) throws SOAPException;
    public void unlockResource(String path) throws SOAPException;
}
