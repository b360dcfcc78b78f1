/*
 * Stores a tree of folders and resources as rows of one SQL table reached through a DataSource,
 * one row per entry keyed by its slash-separated path. Each row also carries its parent path in
 * the folder column (NULL at top level), a type flag 'F' or 'R', a millisecond timestamp, a lock
 * holder and, for resources, the bytes. Path arguments are normalized first; database work then
 * runs on a connection taken from the DataSource per call, writes are committed through commit(),
 * and a finally block closes the connection. Folder listings filter on the parent column, while
 * folder rename, copy and delete select a whole subtree with an escaped LIKE prefix.
 */
package de.dorlevex.server.repository;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Implements the repository storage over a single table; instances keep only the DataSource and
 * the table and column names, so all entry state lives in the table.
 */
public class JdbcRepositoryProvider implements RepositoryProvider {
    private static final String DEFAULT_TABLE_NAME = "REPOSITORY";
    private static final String DEFAULT_PATH_COLUMN_NAME = "PATH";
    /**
     * Default name of the column holding each row's parent folder path, or NULL for entries at the
     * top level.
     */
    private static final String DEFAULT_FOLDER_COLUMN_NAME = "FOLDER";
    /**
     * Default name of the type column, which holds 'F' for folder rows and 'R' for resource rows;
     * most resource queries filter on 'R'.
     */
    private static final String DEFAULT_TYPE_COLUMN_NAME = "ENTRYTYPE";
    /**
     * Timestamps written here are System.currentTimeMillis() values taken when a row is inserted.
     */
    private static final String DEFAULT_TIMESTAMP_COLUMN_NAME = "ENTRYTIMESTAMP";
    /**
     * Lock column holds the name of the user locking a resource, or NULL when it is free.
     */
    private static final String DEFAULT_LOCK_COLUMN_NAME = "ENTRYLOCK";
    /**
     * Data column holds resource bytes; folder rows are inserted without it.
     */
    private static final String DEFAULT_DATA_COLUMN_NAME = "ENTRYDATA";
    /**
     * Table and column names are spliced into the SQL text rather than bound as parameters; only
     * the table name can be chosen, through the two-argument constructor, and every column keeps
     * its default name.
     */
    private DataSource datasource;
    private String tableName;
    private String pathColumnName;
    private String folderColumnName;
    private String typeColumnName;
    private String timestampColumnName;
    private String lockColumnName;
    private String dataColumnName;

    /*************************************************************************************************************
     * Constructors
     *************************************************************************************************************/
    public JdbcRepositoryProvider(DataSource datasource) {
        // Uses the default table and all default column names.
        this(datasource, DEFAULT_TABLE_NAME);
    }

    public JdbcRepositoryProvider(DataSource datasource, String tableName) {
        this.datasource = datasource;
        this.tableName = tableName;
        this.pathColumnName = DEFAULT_PATH_COLUMN_NAME;
        this.folderColumnName = DEFAULT_FOLDER_COLUMN_NAME;
        this.typeColumnName = DEFAULT_TYPE_COLUMN_NAME;
        this.timestampColumnName = DEFAULT_TIMESTAMP_COLUMN_NAME;
        this.lockColumnName = DEFAULT_LOCK_COLUMN_NAME;
        this.dataColumnName = DEFAULT_DATA_COLUMN_NAME;
    }

    /*************************************************************************************************************
     * Folder-methods
     *************************************************************************************************************/
    @Override
    public String[] listFolders(String path) throws SQLException {
        // A null, blank or "/" path normalizes to null, which selects top-level entries through IS
        // NULL, since "= ?" bound to NULL would match no row.
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            PreparedStatement listFoldersStmt = null;
            if (path == null) {
                listFoldersStmt = connection.prepareStatement("SELECT " + pathColumnName + " FROM " + tableName + " WHERE " + folderColumnName + " IS NULL AND " + typeColumnName + " = 'F' ORDER BY " + pathColumnName);
            } else {
                listFoldersStmt = connection.prepareStatement("SELECT " + pathColumnName + " FROM " + tableName + " WHERE " + folderColumnName + " = ? AND " + typeColumnName + " = 'F' ORDER BY " + pathColumnName);
                listFoldersStmt.setString(1, path);
            }
            ResultSet rs = listFoldersStmt.executeQuery();
            List<String> result = new ArrayList<String>();
            while (rs.next()) {
                // The path column holds the full path, so entries come back as e.g. "docs/sub"
                // rather than "sub".
                String folder = rs.getString(1);
                result.add(folder);
            }
            rs.close();
            listFoldersStmt.close();
            return result.toArray(new String[0]);
        } finally {
            connection.close();
        }
    }

    @Override
    public String[] listResources(String folder) throws SQLException {
        // Mirrors listFolders but selects type 'R'; results are full paths ordered by path.
        folder = normalize(folder);
        Connection connection = datasource.getConnection();
        try {
            PreparedStatement listResourcesStmt = null;
            if (folder == null) {
                listResourcesStmt = connection.prepareStatement("SELECT " + pathColumnName + " FROM " + tableName + " WHERE " + folderColumnName + " IS NULL AND " + typeColumnName + " = 'R' ORDER BY " + pathColumnName);
            } else {
                listResourcesStmt = connection.prepareStatement("SELECT " + pathColumnName + " FROM " + tableName + " WHERE " + folderColumnName + " = ? AND " + typeColumnName + " = 'R' ORDER BY " + pathColumnName);
                listResourcesStmt.setString(1, folder);
            }
            ResultSet rs = listResourcesStmt.executeQuery();
            List<String> result = new ArrayList<String>();
            while (rs.next()) {
                String path = rs.getString(1);
                result.add(path);
            }
            rs.close();
            listResourcesStmt.close();
            return result.toArray(new String[0]);
        } finally {
            connection.close();
        }
    }

    public void renameResource(String oldName, String newName) throws SQLException {
        oldName = normalize(oldName);
        newName = normalize(newName);
        Connection connection = datasource.getConnection();
        try {
            // Matches by path alone, so the row may be of either type; unlike renameFolder, no
            // rows below oldName are touched.
            PreparedStatement renameResourceStmt = connection.prepareStatement("UPDATE " + tableName + " SET " + folderColumnName + " = ?, " + pathColumnName + " = ? WHERE " + pathColumnName + " = ?");
            // Parent column is recomputed from the new path: renaming to "archive/a.txt" stores
            // folder "archive", renaming to "a.txt" stores NULL.
            renameResourceStmt.setString(1, getFolderName(newName));
            renameResourceStmt.setString(2, newName);
            renameResourceStmt.setString(3, oldName);
            renameResourceStmt.executeUpdate();
            renameResourceStmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    /**
     * An SQLException from commit is dropped only when the connection is in auto-commit mode,
     * where JDBC raises one.
     */
    private void commit(Connection connection) throws SQLException {
        try {
            connection.commit();
        } catch (SQLException e) {
            if (!connection.getAutoCommit()) {
                throw e;
            }
        }
    }

    public void copyResource(String oldName, String newName) throws SQLException {
        oldName = normalize(oldName);
        newName = normalize(newName);
        // Load and store each use their own connection and commit, so the copy is not one
        // transaction; when oldName has no resource row, loadResource returns null and the copy is
        // stored with null data.
        byte[] data = loadResource(oldName);
        storeResource(newName, data);
    }

    public void renameFolder(String oldName, String newName) throws SQLException {
        oldName = normalize(oldName);
        newName = normalize(newName);
        Connection connection = datasource.getConnection();
        try {
            // Selects the folder row itself plus every descendant; escapeLike keeps '%', '_' and
            // '!' in the name literal, and the appended "/%" stops "docs" from also matching
            // "docs2".
            PreparedStatement listResourcesStmt = connection.prepareStatement("SELECT " + pathColumnName + " FROM " + tableName + " WHERE " + pathColumnName + " = ? OR " + pathColumnName + " LIKE ? ESCAPE '!'");
            listResourcesStmt.setString(1, oldName);
            listResourcesStmt.setString(2, escapeLike(oldName) + "/%");
            ResultSet rs = listResourcesStmt.executeQuery();
            // Paths are collected first, then each row is updated by its old path in a second pass
            // on the same connection.
            List<String> paths = new ArrayList<String>();
            while (rs.next()) {
                String path = rs.getString(1);
                paths.add(path);
            }
            rs.close();
            listResourcesStmt.close();

            PreparedStatement changeStmt = connection.prepareStatement("UPDATE " + tableName + " SET " + pathColumnName + " = ?, " + folderColumnName + " = ? WHERE " + pathColumnName + " = ?");
            for (String path : paths) {
                // Swaps the old prefix for the new one: old "docs", new "archive/docs" and row
                // "docs/sub/a.txt" give "archive/docs" + "/sub/a.txt".
                String newPath = newName + path.substring(oldName.length());
                changeStmt.setString(1, newPath);
                // Parent column follows the new path, here "archive/docs/sub", so listings under
                // the new name find the row.
                changeStmt.setString(2, getFolderName(newPath));
                changeStmt.setString(3, path);
                changeStmt.executeUpdate();
            }
            changeStmt.close();
            // One commit covers all the updates when auto-commit is off.
            commit(connection);
        } finally {
            connection.close();
        }
    }

    public void deleteFolder(String folder) throws SQLException {
        folder = normalize(folder);
        Connection connection = datasource.getConnection();
        try {
            // Removes the folder row and every row below it, folders and resources alike, using
            // the same escaped prefix match as renameFolder.
            PreparedStatement stmt1 = connection.prepareStatement("DELETE FROM " + tableName + " WHERE " + pathColumnName + " = ? OR " + pathColumnName + " LIKE ? ESCAPE '!'");
            stmt1.setString(1, folder);
            stmt1.setString(2, escapeLike(folder) + "/%");
            stmt1.executeUpdate();
            stmt1.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    public void createFolder(String folder) throws SQLException {
        folder = normalize(folder);
        // Blank or root-only names normalize to null and are rejected before any connection is
        // opened.
        if (folder == null) {
            throw new SQLException("Invalid folder name");
        }
        Connection connection = datasource.getConnection();
        try {
            // Folder rows are inserted without data and without a lock value.
            PreparedStatement createFolderStmt = connection.prepareStatement("INSERT INTO " + tableName + " ( " + typeColumnName + ", " + pathColumnName + ", " + folderColumnName + ", " + timestampColumnName + " ) VALUES ( 'F', ?, ?, ? )");
            createFolderStmt.setString(1, folder);
            // For "docs/sub" the parent stored is "docs"; whether a "docs" folder row exists is
            // not checked, nor is one created.
            createFolderStmt.setString(2, getFolderName(folder));
            createFolderStmt.setLong(3, System.currentTimeMillis());
            createFolderStmt.executeUpdate();
            createFolderStmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    public void copyFolder(String oldName, String newName) throws SQLException {
        oldName = normalize(oldName);
        newName = normalize(newName);
        Connection connection = datasource.getConnection();
        try {
            // Reads path, type and data of the folder and its subtree in one query, keeping types
            // and bytes in maps keyed by path for the insert pass.
            PreparedStatement listResourcesStmt = connection.prepareStatement("SELECT " + pathColumnName + ", " + typeColumnName + ", " + dataColumnName + " FROM " + tableName + " WHERE " + pathColumnName + " = ? OR " + pathColumnName + " LIKE ? ESCAPE '!'");
            listResourcesStmt.setString(1, oldName);
            listResourcesStmt.setString(2, escapeLike(oldName) + "/%");
            ResultSet rs = listResourcesStmt.executeQuery();
            List<String> paths = new ArrayList<String>();
            Map<String, String> types = new HashMap<String, String>();
            Map<String, byte[]> bytes = new HashMap<String, byte[]>();
            while (rs.next()) {
                String path = rs.getString(1);
                paths.add(path);
                types.put(path, rs.getString(2));
                bytes.put(path, rs.getBytes(3));
            }
            rs.close();
            listResourcesStmt.close();

            // The lock column is left out of the insert, so locks are not carried over to the
            // copies.
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO " + tableName + " ( " + typeColumnName + ", " + pathColumnName + ", " + folderColumnName + ", " + timestampColumnName + ", " + dataColumnName + " ) VALUES ( ?, ?, ?, ?, ? )");
            for (String path : paths) {
                // Same prefix swap as renameFolder: copying "docs" to "backup" turns "docs/a.txt"
                // into "backup/a.txt".
                String newPath = newName + path.substring(oldName.length());
                insertStmt.setString(1, types.get(path));
                insertStmt.setString(2, newPath);
                insertStmt.setString(3, getFolderName(newPath));
                // Each copy gets the time of its own insert, so timestamps within one copied tree
                // can differ.
                insertStmt.setLong(4, System.currentTimeMillis());
                insertStmt.setBytes(5, bytes.get(path));
                insertStmt.executeUpdate();
            }
            insertStmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    /*************************************************************************************************************
     * Resource-methods
     *************************************************************************************************************/
    public boolean resourceExists(String path) throws SQLException {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            // Counts rows by path without a type filter, so a folder row at the path also makes
            // this true; a null path matches nothing and yields false.
            PreparedStatement resourceExistsStmt = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE " + pathColumnName + " = ?");
            resourceExistsStmt.setString(1, path);
            ResultSet rs = resourceExistsStmt.executeQuery();
            // COUNT(*) yields exactly one row, so the result of next() is not checked.
            rs.next();
            int count = rs.getInt(1);
            rs.close();
            resourceExistsStmt.close();
            return count > 0;
        } finally {
            connection.close();
        }
    }

    public long getResourceTimestamp(String path) throws Exception {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            PreparedStatement getResourceTimestampStmt = connection.prepareStatement("SELECT " + timestampColumnName + " FROM " + tableName + " WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            getResourceTimestampStmt.setString(1, path);
            ResultSet rs = getResourceTimestampStmt.executeQuery();
            // Stays 0 when no resource row exists at the path; getLong also gives 0 for an SQL
            // NULL.
            long timestamp = 0;
            if (rs.next()) {
                timestamp = rs.getLong(1);
            }
            rs.close();
            getResourceTimestampStmt.close();
            return timestamp;
        } finally {
            connection.close();
        }
    }

    public byte[] loadResource(String path) throws SQLException {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            PreparedStatement loadResourceStmt = connection.prepareStatement("SELECT " + dataColumnName + " FROM " + tableName + " WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            loadResourceStmt.setString(1, path);
            ResultSet rs = loadResourceStmt.executeQuery();
            // Null means no resource row, or a row whose data column is NULL; folder rows are
            // never read here.
            byte[] data = null;
            if (rs.next()) {
                data = rs.getBytes(1);
            }
            rs.close();
            loadResourceStmt.close();
            return data;
        } finally {
            connection.close();
        }
    }

    public void storeResource(String path, byte[] data) throws SQLException {
        path = normalize(path);
        // Storing to a blank or root-only path is rejected.
        if (path == null) {
            throw new SQLException("Invalid file name");
        }
        Connection connection = datasource.getConnection();
        try {
            // Replaces by delete then insert on one connection with one commit; with auto-commit
            // on, each statement commits on its own.
            PreparedStatement deleteResourceStmt = connection.prepareStatement("DELETE FROM " + tableName + " WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            deleteResourceStmt.setString(1, path);
            deleteResourceStmt.executeUpdate();
            deleteResourceStmt.close();

            // The new row leaves out the lock column, so a lock on the replaced resource is not
            // carried over.
            PreparedStatement storeResourceStmt = connection.prepareStatement("INSERT INTO " + tableName + " ( " + typeColumnName + ", " + folderColumnName + ", " + pathColumnName + ", " + timestampColumnName + ", " + dataColumnName + " ) VALUES ( 'R', ?, ?, ?, ? )");
            // Parent is derived from the path: "docs/a.txt" stores folder "docs", "a.txt" stores
            // NULL.
            storeResourceStmt.setString(1, getFolderName(path));
            storeResourceStmt.setString(2, path);
            storeResourceStmt.setLong(3, System.currentTimeMillis());
            storeResourceStmt.setBytes(4, data);
            storeResourceStmt.executeUpdate();
            storeResourceStmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    public void deleteResource(String path) throws SQLException {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            // Only type 'R' rows are deleted, so a folder at the same path is kept; the resource's
            // lock disappears with its row.
            PreparedStatement deleteResourceStmt = connection.prepareStatement("DELETE FROM " + tableName + " WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            deleteResourceStmt.setString(1, path);
            deleteResourceStmt.executeUpdate();
            deleteResourceStmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    /*************************************************************************************************************
     * Locking-methods
     *************************************************************************************************************/
    public void lockResource(String path, String user) throws IOException, SQLException {
        path = normalize(path);
        // A second lock by the same user returns without writing. The update only takes the lock
        // when it is still free or already held by the same user.
        String lockUser = getResourceLock(path);
        if (lockUser != null) {
            if (lockUser.equals(user)) {
                return;
            }
            throw new IOException("The resource '" + path + "' is already locked by the user '" + lockUser + "'");
        }
        Connection connection = datasource.getConnection();
        try {
            // The condition on a free or own lock makes the write itself refuse to overwrite
            // another user's lock, even one set after the check above.
            PreparedStatement stmt = connection.prepareStatement("UPDATE " + tableName + " SET " + lockColumnName + " = ? WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R' AND (" + lockColumnName + " IS NULL OR " + lockColumnName + " = ?)");
            stmt.setString(1, user);
            stmt.setString(2, path);
            stmt.setString(3, user);
            int count = stmt.executeUpdate();
            stmt.close();
            commit(connection);
            // Zero rows updated means no resource row exists at the path or another user locked it
            // after the first check; the lock is read again and only a foreign holder raises
            // IOException, so locking a missing resource returns without error.
            if (count == 0) {
                lockUser = getResourceLock(path);
                if (lockUser != null && !lockUser.equals(user)) {
                    throw new IOException("The resource '" + path + "' is already locked by the user '" + lockUser + "'");
                }
            }
        } finally {
            connection.close();
        }
    }

    public String getResourceLock(String path) throws SQLException {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            PreparedStatement stmt = connection.prepareStatement("SELECT " + lockColumnName + " FROM " + tableName + " WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            stmt.setString(1, path);
            ResultSet rs = stmt.executeQuery();
            // Stays null when the resource is unlocked, when no resource row exists, or when the
            // path names a folder.
            String user = null;
            if (rs.next()) {
                user = rs.getString(1);
            }
            rs.close();
            stmt.close();
            return user;
        } finally {
            connection.close();
        }
    }

    public String getPath() throws Exception {
        // This provider has no file-system location to report and answers null.
        return null;
    }

    public void unlockResource(String path) throws Exception {
        path = normalize(path);
        Connection connection = datasource.getConnection();
        try {
            // Clears the lock whatever user holds it; there is no user argument to compare
            // against.
            PreparedStatement stmt = connection.prepareStatement("UPDATE " + tableName + " SET " + lockColumnName + " = NULL WHERE " + pathColumnName + " = ? AND " + typeColumnName + " = 'R'");
            stmt.setString(1, path);
            stmt.executeUpdate();
            stmt.close();
            commit(connection);
        } finally {
            connection.close();
        }
    }

    /*************************************************************************************************************
     * Auxiliary methods
     *************************************************************************************************************/
    private String escapeLike(String value) {
        if (value == null) {
            return null;
        }
        // Escapes '!' first so the escape characters added for '%' and '_' are not doubled: "a_b%"
        // becomes "a!_b!%", matched with ESCAPE '!'.
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * Returns the parent part of a path: "docs/sub/a.txt" gives "docs/sub"; a path without '/' or
     * with '/' only at the start gives null, which the queries treat as top level.
     */
    private String getFolderName(String path) {
        if (path == null) {
            return null;
        }
        int pos = path.lastIndexOf("/");
        if (pos == -1) {
            return null;
        }
        String folder = path.substring(0, pos);
        if (folder.length() == 0) {
            return null;
        }
        return folder;
    }

    /**
     * Maps null and blank paths to null, strips leading slashes, then trims: "//docs/a.txt "
     * becomes "docs/a.txt" and "/" becomes null.
     */
    private String normalize(String path) {
        if (path == null) {
            return null;
        }
        if (path.trim().length() == 0) {
            return null;
        }
        if (path.startsWith("/")) {
            // Recursion removes repeated leading slashes and re-runs the blank check on what
            // remains.
            return normalize(path.substring(1));
        }
        return path.trim();
    }
}
