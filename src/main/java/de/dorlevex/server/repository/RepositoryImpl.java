/*
 * Exposes a RepositoryProvider through the IRepository interface, forwarding folder, resource and
 * lock calls to it unchanged. The access arguments of the two listing methods are not passed on.
 * On top of the provider it adds checkAccess, which builds an AccessManager for the resource's
 * folder on each call, and removeLocks, which walks files through FileLister and deletes each one
 * ending in the lock suffix through this repository's own deleteResource.
 */
package de.dorlevex.server.repository;

import de.dorlevex.server.util.FileLister;
import de.dorlevex.util.file.FileUtils;

import java.io.IOException;

public class RepositoryImpl implements IRepository {
    /**
     * Name suffix that removeLocks looks for when deleting lock files.
     */
    public static final String FILENAME_LOCK = ".lock";
    /**
     * Backend that receives every storage call; assigned only in the constructor.
     */
    private RepositoryProvider provider;

    /*************************************************************************************************************
     * Constructors
     *************************************************************************************************************/
    public RepositoryImpl(RepositoryProvider provider) {
        this.provider = provider;
    }

    public long getResourceTimestamp(String path) throws Exception {
        return provider.getResourceTimestamp(path);
    }

    /*************************************************************************************************************
     * Folder-methods
     *************************************************************************************************************/

    public String[] listFolders(String path, String access) throws Exception {
        // The access argument is not used; the listing depends on the provider alone.
        return provider.listFolders(path);
    }

    public void copyFolder(String oldPath, String newPath) throws Exception {
        provider.copyFolder(oldPath, newPath);
    }

    public void deleteFolder(String path) throws Exception {
        provider.deleteFolder(path);
    }

    public void createFolder(String path) throws Exception {
        provider.createFolder(path);
    }

    public void renameFolder(String oldPath, String newPath) throws Exception {
        provider.renameFolder(oldPath, newPath);
    }

    public String[] listResources(String path, String access) throws Exception {
        // As with listFolders, access has no effect on the result.
        return provider.listResources(path);
    }

    public byte[] loadResource(String path) throws Exception {
        return provider.loadResource(path);
    }

    public boolean resourceExists(String path) throws Exception {
        return provider.resourceExists(path);
    }

    public void storeResource(String path, byte[] data) throws Exception {
        provider.storeResource(path, data);
    }

    public void deleteResource(String path) throws Exception {
        provider.deleteResource(path);
    }

    public void copyResource(String oldPath, String newPath) throws Exception {
        provider.copyResource(oldPath, newPath);
    }

    public void renameResource(String oldPath, String newPath) throws Exception {
        provider.renameResource(oldPath, newPath);
    }

    /*************************************************************************************************************
     * Methods for handling access-configuration
     *************************************************************************************************************/

    /**
     * Determine, whether the session may access a resource.
     *
     * @param session This session has the access to the resource in question
     * @param action  The type of access ("execute", "admin"), or null for unrestricted access
     * @param resource The resource in question
     * @return Is the access granted ?
     * @throws IOException if the access-type is unknown
     */
    public boolean checkAccess(HasRoles session, String action, String resource) throws IOException {
        // A null action grants access before the resource path is even parsed.
        if (action == null) {
            return true;
        }
        // The cleaned path is split into folder and file name; the AccessManager is bound to the
        // folder and then asked about the file name.
        resource = FileUtils.cleanPath(resource);
        String folder = FileUtils.getFolder(resource);
        String fileName = FileUtils.getFileName(resource);
        AccessManager accessManager = new AccessManager(this, session, folder);
        if (action.equals("execute")) {
            return accessManager.canExecute(fileName);
        } else if (action.equals("admin")) {
            return accessManager.canAdmin(fileName);
        } else {
            // Any other action string, including case variants such as "Execute", raises
            // IOException rather than returning false.
            throw new IOException("Unknown access-type '" + action + "'");
        }
    }

    /*************************************************************************************************************
     * Methods for handling locking
     *************************************************************************************************************/
    public String getResourceLock(String path) throws Exception {
        return provider.getResourceLock(path);
    }

    public void lockResource(String path, String user) throws Exception {
        provider.lockResource(path, user);
    }

    public void unlockResource(String path) throws Exception {
        provider.unlockResource(path);
    }

    public void removeLocks() {
        try {
            // Walks files from the root path "" and deletes every path ending in ".lock" through
            // deleteResource, which passes on to the provider.
            final FileLister lister = FileLister.getInstance();
            lister.listFiles("", new FileLister.Filter() {
                public boolean accept(String path) {
                    try {
                        if (path.endsWith(FILENAME_LOCK)) {
                            deleteResource(path);
                        }
                    } catch (Exception e) {
                        // A failed delete is printed and the walk goes on with the next path.
                        e.printStackTrace();
                    }
                    // The filter is used only for its side effect and answers false for every
                    // path.
                    return false;
                }
            });
        } catch (Throwable e) {
            // Any Throwable from getting or running the lister is printed and not rethrown, so the
            // error does not reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Passes on the provider's answer, which is null for the JDBC provider.
     */
    public String getPath() throws Exception {
        return provider.getPath();
    }
}
