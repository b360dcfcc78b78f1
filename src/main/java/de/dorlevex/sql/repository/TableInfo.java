/*
 * Lightweight description of a table or alias by schema, name, type and source table name, with no
 * database access. Comparison, equality and hashing all use the text schema.name, or the name
 * alone when there is no schema. Type, alias flag and source table therefore do not affect
 * identity; for example, two entries for s.t with different types are equal.
 */
package de.dorlevex.sql.repository;

public class TableInfo implements Comparable<TableInfo>
{
   public String _schemaName;
   public String _name;
   public String type;
   public boolean isAlias;
   public String sourceTable;

   public TableInfo(String name, String schemaName, String type, boolean isAlias,
         String sourceTable)
   {
      _name = name;
      _schemaName = schemaName;
      this.type = type;
      this.isAlias = isAlias;
      this.sourceTable = sourceTable;
   }

   public String getSchemaName()
   {
      return _schemaName;
   }

   public String getName()
   {
      return _name;
   }

   public String getType()
   {
      return type;
   }

   public boolean isAlias()
   {
      return isAlias;
   }

   public String getSourceTable()
   {
      return sourceTable;
   }

   @Override
   public int compareTo(TableInfo other)
   {
      return toString().compareTo(other.toString());
   }

   @Override
   public boolean equals(Object other)
   {
      return toString().equals(other.toString());
   }

   @Override
   public int hashCode()
   {
      return toString().hashCode();
   }

   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      // A null schema leaves just the name, so s.t and t are different keys.
      if (_schemaName != null)
      {
         buffer.append(_schemaName);
         buffer.append(".");
      }
      buffer.append(_name);
      return buffer.toString();
   }
}
