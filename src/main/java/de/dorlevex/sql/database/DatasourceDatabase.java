/*
 * Provides database connections from a DataSource that is found by name through JNDI. Lookups are
 * cached in a static map shared by all instances, so after the first successful lookup a name is
 * resolved from the cache. createConnection borrows a connection, using the stored user and
 * password when a user is set, then applies read-only mode and the initial query before returning
 * it.
 */
package de.dorlevex.sql.database;

import de.dorlevex.sql.IOlapSQLConnectionException;
import de.dorlevex.sql.IOlapSQLException;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatasourceDatabase extends Database {

   /**
    * Name of the datasource
    */
   private String datasourceName;

   /**
    * Shared by every instance. Nothing in this class removes entries, so a cached DataSource is
    * reused for the life of the class.
    */
   private static Map<String, DataSource> resources = Collections
         .synchronizedMap(new HashMap<String, DataSource>());

   public DatasourceDatabase(String name, String datasourceName, String user, String password,
         String schema, String concatOperator, String tableStartBracket, String tableEndBracket,
         String columnStartBracket, String columnEndBracket, String schemaNames, String tableTypes,
         String tableNames, Integer maxINCount, String singleInOperator, Integer queryTimeout,
         Boolean useSchema, Boolean useAliases, String escapeCharacter, String charset,
         Boolean loadTableSizes, Boolean loadLinks, Boolean isGroupingByIndex,
         Boolean isGroupingBySubselect, Boolean isOrderingByIndex, Boolean useJoins,
         boolean isReadOnly, String initialQuery, int fetchSize) throws IOlapSQLException {
      super(name, user, password, schema, concatOperator, tableStartBracket, tableEndBracket,
            columnStartBracket, columnEndBracket, schemaNames, tableTypes, tableNames, maxINCount,
            singleInOperator, queryTimeout, useSchema, useAliases, escapeCharacter, charset,
            loadTableSizes, loadLinks, isGroupingByIndex, isGroupingBySubselect,
            isOrderingByIndex, useJoins, isReadOnly, initialQuery, fetchSize);
      this.datasourceName = datasourceName;
   }

   /**
    * A failed JNDI lookup throws NamingException and caches nothing, so a later call retries. A
    * bound object that is not a DataSource fails at the cast.
    */
   public static DataSource lookup(String name) throws NamingException {
      DataSource ds = resources.get(name);

      if (ds == null) {
         InitialContext context = new InitialContext();
         ds = (DataSource) context.lookup(name);
         resources.put(name, ds);
      }

      return ds;
   }

   private DataSource getDatasource() throws IOlapSQLException {
      try {
         return lookup(datasourceName);
      } catch (NamingException e) {
         // Only the NamingException message is kept; the original exception is not attached as the
         // cause.
         throw new IOlapSQLException("Unable to find datasource (" + e.getMessage() + ")");
      }
   }

   public Connection createConnection() throws IOlapSQLException {

      Connection subConnection = null;
      try {
         // A non-null user selects the credential form of getConnection; otherwise the
         // DataSource's own configured login is used.
         if (getUser() != null) {
            subConnection = getDatasource().getConnection(getUser(), getPassword());
         } else {
            subConnection = getDatasource().getConnection();
         }
         if (subConnection == null) {
            throw new IOlapSQLConnectionException(
                  "Unable to allocate connection from datasource '" + getName() + "'");
         }
         if (isReadOnly()) {
            subConnection.setReadOnly(true);
         }
         performInitialQuery(subConnection);
         return subConnection;
      } catch (IOlapSQLException e) {
         throw e;
      } catch (Exception e) {
         throw new IOlapSQLConnectionException(
               "Unable to allocate connection from datasource '" + getName() + "'", e);
      }
   }

   public int getAvailable() {
      return -1;
   }

   public String toString() {
      return "DatasourceDatabase '" + getName() + "'";
   }

   /**
    * Only checks that the JNDI name resolves; no connection is opened.
    */
   public void testConnection() throws IOlapSQLException {
      getDatasource();
   }

}
