/*
 * Wraps a Table so that sorting puts the largest size first, with ties broken by the table's full
 * identifier; for example, sizes 10 and 5 place the 10-row table first. Equality is delegated to
 * the wrapped table.
 */
package de.dorlevex.sql.repository;

public class TableSizeSortWrapper implements Comparable<TableSizeSortWrapper>
{
   private Table _table;

   public TableSizeSortWrapper(Table table)
   {
      _table = table;
   }

   public Table getTable()
   {
      return _table;
   }

   public int compareTo(TableSizeSortWrapper other)
   {
      if (_table.getSize() != other._table.getSize())
      {
         if (_table.getSize() < other._table.getSize())
            return 1;
         return -1;
      }

      return _table.compareTo(other._table);
   }

   @Override
   public boolean equals(Object o)
   {
      TableSizeSortWrapper other = (TableSizeSortWrapper) o;
      return _table.equals(other._table);
   }
}
