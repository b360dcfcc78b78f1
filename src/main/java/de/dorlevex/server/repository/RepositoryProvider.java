/*
 * Declares the storage contract behind RepositoryImpl: folders and resources addressed by
 * slash-separated path strings, listing, copying, renaming and deleting them, raw byte loads and
 * stores, timestamps and per-resource user locks. Every method may throw any Exception, letting a
 * backend such as the JDBC one raise SQLException or IOException directly.
 */
package de.dorlevex.server.repository;

public interface RepositoryProvider {

    /*************************************************************************************************************
     * Folder-methods
     *************************************************************************************************************/

    String[] listFolders(String path) throws Exception;

    String[] listResources(String folder) throws Exception;

    void renameResource(String oldName, String newName) throws Exception;

    void copyResource(String oldName, String newName) throws Exception;

    void renameFolder(String oldPath, String newPath) throws Exception;

    void deleteFolder(String path) throws Exception;

    void createFolder(String path) throws Exception;

    void copyFolder(String oldPath, String newPath) throws Exception;

    /*************************************************************************************************************
     * Resource-methods
     *************************************************************************************************************/

    boolean resourceExists(String path) throws Exception;

    /**
     * The JDBC backend returns 0 for a path with no resource row.
     */
    long getResourceTimestamp(String path) throws Exception;

    byte[] loadResource(String path) throws Exception;

    void storeResource(String path, byte[] data) throws Exception;

    void deleteResource(String path) throws Exception;

    /*************************************************************************************************************
     * Locking-methods
     *************************************************************************************************************/
    void lockResource(String path, String user) throws Exception;

    /**
     * Gives the user holding a resource's lock; the JDBC backend returns null when the resource is
     * unlocked or absent.
     */
    String getResourceLock(String path) throws Exception;

    void unlockResource(String path) throws Exception;

    /**
     * May return null; the JDBC backend does so on every call.
     */
    String getPath() throws Exception;
}
