/*
 * Repository-specific subclass of IOlapSQLException carrying a message, so callers can catch
 * repository failures separately.
 */
package de.dorlevex.sql.repository;

import de.dorlevex.sql.IOlapSQLException;

/**
 * Exceptions that are thrown by the repository.
 */
public class SQLRepositoryException extends IOlapSQLException
{
   private static final long serialVersionUID = 1L;

   public SQLRepositoryException(String msg)
   {
      super(msg);
   }

   public SQLRepositoryException(String msg, Throwable e)
   {
      super(msg);
   }
}
