/*
 * Provides database connections from a pool that this object creates and owns. The pool is a
 * ClosingDataSource built from the driver class, URL, credentials, size limit, extra connection
 * properties and an optional validation query. The constructor stores these settings and then
 * builds the pool. createConnection may replace a pool that is older than maxAge seconds while no
 * connections are in use, then borrows a connection and applies read-only mode and the initial
 * query. A null datasource field means closed; createConnection and close are synchronized so that
 * replacing and shutting down the pool cannot interleave.
 */
package de.dorlevex.sql.database;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.dbcp.SQLNestedException;

public class DriverDatabase extends Database {

   /**
    * Age limit in seconds, since createConnection multiplies it by 1000 before comparing it with
    * currentTimeMillis; zero or a negative value disables renewal.
    */
   private long maxAge;

   private String driver;

   private String url;

   /**
    * The credentials are kept here as well because createDatasource reads them again each time the
    * pool is rebuilt.
    */
   private String user;

   private String password;

   private String validationQuery;

   /**
    * Must not be null: createDatasource iterates it without a check.
    */
   private Map<String, String> properties;

   /**
    * Null once the pool has been closed; isClosed and createConnection rely on that.
    */
   private ClosingDataSource datasource = null;

   private int maxSize;

   public DriverDatabase(String name, String driver, String url, String user, String password,
         String schema, String concatOperator, String tableStartBracket, String tableEndBracket,
         String columnStartBracket, String columnEndBracket, String schemaNames, String tableTypes,
         String tableNames, Integer maxINCount, String singleInOperator, Integer queryTimeout,
         int maxSize, long maxAge, Boolean useSchema, Boolean useAliases, String escapeCharacter,
         String charset, Boolean loadTableSizes, Boolean loadLinks, Boolean isGroupingByIndex,
         Boolean isGroupingBySubselect, Boolean isOrderingByIndex, String validationQuery,
         Boolean useJoins, boolean isReadOnly, String initialQuery, Map<String, String> properties,
         int fetchSize) throws IOlapSQLException {
      super(name, user, password, schema, concatOperator, tableStartBracket, tableEndBracket,
            columnStartBracket, columnEndBracket, schemaNames, tableTypes, tableNames, maxINCount,
            singleInOperator, queryTimeout, useSchema, useAliases, escapeCharacter, charset,
            loadTableSizes, loadLinks, isGroupingByIndex, isGroupingBySubselect,
            isOrderingByIndex, useJoins, isReadOnly, initialQuery, fetchSize);
      Log.trace("Creating datasource " + this);
      this.maxAge = maxAge;
      this.maxSize = maxSize;

      this.driver = driver;
      this.url = url;
      this.user = user;
      this.password = password;
      this.validationQuery = validationQuery;
      this.properties = properties;

      // Runs last because it reads every field assigned above.
      createDatasource();
   }

   /**
    * Always builds a new pool object; the caller must close and drop the previous one first, as
    * createConnection does before renewing.
    */
   private void createDatasource() throws IOlapSQLException {
      Log.debug("Creating connetion pool for " + this);
      datasource = new ClosingDataSource();
      datasource.setDriverClassName(driver);
      datasource.setUrl(url);
      datasource.setUsername(user);
      datasource.setPassword(password);
      datasource.setMaxActive(maxSize);

      datasource.setMaxWait(30000);

      // Each map entry is passed to the pool as a driver connection property.
      for (Iterator<String> iter = properties.keySet().iterator(); iter.hasNext();) {
         String key = iter.next();
         String value = properties.get(key);
         datasource.addConnectionProperty(key, value);
      }

      // Connections are validated when borrowed and while idle, but not when returned, and only if
      // a validation query is configured.
      if (validationQuery != null) {
         Log.trace("Using validation-query " + validationQuery);
         datasource.setValidationQuery(validationQuery);
         datasource.setTestOnBorrow(true);
         datasource.setTestOnReturn(false);
         datasource.setTestWhileIdle(true);
      }
   }

   public synchronized Connection createConnection() throws IOlapSQLException {
      if (datasource == null) {
         throw new IOlapSQLException("Connection-Pool '" + getName() + "' is closed");
      }

      // For example, with maxAge 3600 the cutoff is now minus 3,600,000 ms, so a pool created more
      // than an hour ago is replaced. Replacement happens only while getUsed() is zero, so no
      // borrowed connection belongs to the pool being closed.
      if (maxAge > 0) {
         if (getUsed() == 0) {
            long minCreationTimestamp = System.currentTimeMillis() - maxAge * 1000;
            if (datasource.getCreationTimestamp() < minCreationTimestamp) {
               Log.debug("Renewing datasource " + this);
               try {
                  // A failure while closing the old pool is only logged, so renewal still
                  // proceeds.
                  datasource.close();
               } catch (Throwable e) {
                  Log.error(e);
               }
               datasource = null;
               createDatasource();
            }
         }
      }

      try {
         try {
            Connection subConnection = datasource.getConnection();
            if (subConnection == null) {
               throw new IOlapSQLException(
                     "Unable to allocate connection from datasource '" + getName() + "'");
            }
            if (isReadOnly()) {
               subConnection.setReadOnly(true);
            }
            performInitialQuery(subConnection);
            return subConnection;
         } catch (SQLNestedException e) {
            // Rethrows the wrapped cause, so the handlers below see the underlying error and its
            // message instead of the pool's wrapper.
            throw e.getCause();
         }
      } catch (IOlapSQLException e) {
         throw e;
      } catch (Throwable e) {
         // Only the message of the original error is kept; no cause is attached.
         throw new IOlapSQLException(
               "Unable to allocate connection from datasource '" + getName() + "' (" + e.getMessage() + ")");
      }
   }

   public synchronized void close(String user) throws IOlapSQLException {
      // The base class decides whether the database is now closed. The pool is shut down only when
      // super.isClosed() says so; the override below would only test whether the pool exists.
      super.close(user);
      if (datasource != null && super.isClosed()) {
         Log.debug("Closing database " + this);
         try {
            datasource.close();
         } catch (SQLException e) {
            Log.error(e);
         } finally {
            // Cleared even if closing fails, so later calls report the database as closed.
            datasource = null;
         }
      }
   }

   public int getAvailable() {
      // Returns the configured pool maximum, not the number of currently free connections.
      return maxSize;
   }

   public String toString() {
      return "DriverDatabase '" + getName() + "'";
   }

   /**
    * Closed means only that the pool has been released, independent of the base class state.
    */
   public boolean isClosed() {
      if (datasource == null) {
         return true;
      }
      return false;
   }

   @Override
   protected void finalize() throws Throwable {
      // Releases the pool when this object is garbage-collected.
      datasource.close();
   }

   /**
    * Only checks that the driver class can be loaded; the URL and credentials are not tried.
    */
   public void testConnection() throws IOlapSQLException {
      try {
         Class.forName(driver);
      } catch (ClassNotFoundException e) {
         throw new IOlapSQLException("Driver '" + driver + "' not found");
      }
   }

}
