/*
 * Builds one shared repository provider from the web application's JNDI environment and returns it
 * on every later call. On the first call getCoreRepository reads java:comp/env. It picks a
 * JDBC-backed provider when a non-blank data source name is configured, and otherwise a
 * file-backed one built from the repository path and the version flag. The private helpers turn
 * any lookup or cast failure into IOException, which the getter rewraps as an unchecked exception.
 */
package de.dorlevex.ws.engineconfig;

import de.dorlevex.server.repository.FileRepositoryProvider;
import de.dorlevex.server.repository.JdbcRepositoryProvider;
import de.dorlevex.server.repository.RepositoryProvider;

import java.io.IOException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

public class RepositoryProviderFactory {

  public static final String ENV_REPOSITORY_DATASOURCE = "repositoryDataSource";

  public static final String ENV_REPOSITORY_PATH = "repositoryPath";

  public static final String ENV_USE_VERSIONS = "useVersions";
  
  public static final String ENV_DATA_PATH = "dataPath";
  
  public static final String ENV_SERVERNAME = "serverName";
  
  public static final String ENV_CLUSTERRNAME = "clusterName";
  
  
  /**
   * Set on the first successful call and then reused; guarded by the class lock of the
   * synchronized getter.
   */
  private static RepositoryProvider _impl = null;

  public static synchronized RepositoryProvider getCoreRepository() {
    try {
      if (_impl == null) {
        InitialContext ctx = new InitialContext();
        Context context = (Context) ctx.lookup("java:comp/env");
        // Read before the branch, so a missing or non-Boolean useVersions entry fails the call
        // even when the JDBC provider would be chosen.
        boolean useVersions = getBooleanProperty(context, ENV_USE_VERSIONS);
        String repositoryDSName = null;
        try {
          repositoryDSName = (String) context.lookup(ENV_REPOSITORY_DATASOURCE);
        }
        catch (NameNotFoundException e) {
          // No data source entry; the file path entry is used.
        }
        if (repositoryDSName != null && repositoryDSName.trim().length() > 0) {
          // Resolved against the initial context, not java:comp/env, so the configured name is
          // used as a full JNDI name.
          DataSource datasource = (DataSource) ctx.lookup(repositoryDSName);
          _impl = new JdbcRepositoryProvider(datasource); 
        }
        else {
          String repositoryPath = getStringProperty(context, ENV_REPOSITORY_PATH);
          _impl = new FileRepositoryProvider(repositoryPath, useVersions); 
        }
      }
      return _impl;
    }
    catch (Throwable e) {
      // Only the message is kept. Because _impl is assigned only after a provider is built, a
      // failed call leaves it null and the next call tries again.
      throw new RuntimeException(e.getMessage());
    }
  }

  private static String getStringProperty(Context ctx, String name) throws IOException {
    try {
      return (String) ctx.lookup(name);
    }
    catch (Throwable e) {
      throw new IOException(e.getMessage());
    }
  }

  private static boolean getBooleanProperty(Context context, String name) throws IOException {
    try {
      return ((Boolean) context.lookup(name)).booleanValue();
    }
    catch (Throwable e) {
      throw new IOException(e.getMessage());
    }
  }
  
}
