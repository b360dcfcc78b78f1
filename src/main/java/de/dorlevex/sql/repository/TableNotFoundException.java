package de.dorlevex.sql.repository;

/**
 * Exceptions that are thrown by the repository.
 */
public class TableNotFoundException extends SQLRepositoryException
{
   private static final long serialVersionUID = 1L;

   /**
    * A subclass of SQLRepositoryException, so handlers for that also catch this.
    */
   public TableNotFoundException(String msg)
   {
      super(msg);
   }
}
