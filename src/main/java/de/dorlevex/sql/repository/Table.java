/*
 * Models a database table or alias: its schema, display name, SQL name, optional where expression,
 * row-count size and set of columns. Columns belong to the inner Column class, are bound to their
 * table, and are created through addColumn either as physical columns with SQL text or as virtual
 * ones defined by an expression. getSql wraps the schema and SQL name in the database's table
 * brackets, while toString shows the schema only when it differs from the database default.
 * Equality, hashing and ordering all use one full identifier built from the database name, schema,
 * name and SQL name.
 */
package de.dorlevex.sql.repository;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SqlExpression;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a table in a sql database. A table has <li>a schema name (or
 * null) <li>a table name
 */
public class Table implements Comparable<Table>
{
   /**
    * Supplies the brackets, default schema and name that getSql, toString and the full identifier
    * all read.
    */
   private Database database;

   private String _name;
   private String _schemaName;
   private String _sql;
   private SqlExpression _where;
   private String type;
   private boolean isAlias;

   /**
    * A column is an element of a table! It is virtual if expression is set.
    */
   public class Column implements Comparable<Column>
   {
      private String _name;
      private SqlType _type;
      private String _sql;
      private SqlExpression _expression;
      private Table[] usedTables;

      private Column(String name, String sql, SqlType type)
      {
         _name = name;
         _sql = sql;
         _type = type;
      }

      private Column(String name, SqlExpression expression, SqlType type,
            Table[] usedTables)
      {
         _name = name;
         _expression = expression;
         _type = type;
         this.usedTables = usedTables;
      }

      public String getName()
      {
         return _name;
      }

      public String getSql()
      {
         return _sql;
      }

      public SqlType getType()
      {
         return _type;
      }

      /**
       * Uses the owning table's toString as the prefix, so the schema appears only when it is
       * outside the database default.
       */
      public String toString()
      {
         return Table.this.toString() + "." + _name;
      }

      /**
       * Orders by column name alone, with null names first; same-named columns of different tables
       * compare as 0.
       */
      public int compareTo(Column otherColumn)
      {
         if (_name == null && otherColumn._name == null)
            return 0;

         if (_name == null)
            return -1;

         if (otherColumn._name == null)
            return 1;

         return _name.compareTo(otherColumn._name);
      }

      public boolean isVirtual()
      {
         if (_expression != null)
            return true;

         return false;
      }

      public SqlExpression getExpression()
      {
         return _expression;
      }

      public Table getTable()
      {
         return Table.this;
      }

      public Table[] getUsedTables()
      {
         return usedTables;
      }
   }

   /**
    * Column does not override equals, so the set never merges columns, even ones with a repeated
    * name, and its iteration order is unspecified.
    */
   private Set<Column> _columns = new HashSet<Column>();

   /**
    * Stays 0 until setSize is called; TableSizeSortWrapper sorts on this value.
    */
   private long _size = 0;

   public Table(Database database, String name, String schemaName, String sql,
         String type, boolean isAlias)
   {
      this.database = database;
      _name = name;
      _schemaName = schemaName;
      _sql = sql;
      this.type = type;
      this.isAlias = isAlias;
   }

   public String getSqlName()
   {
      return _sql;
   }

   public String getName()
   {
      return _name;
   }

   public String getSchema()
   {
      return _schemaName;
   }

   public String getType()
   {
      return type;
   }

   public boolean isAlias()
   {
      return isAlias;
   }

   /**
    * Each part is wrapped in the database's brackets when they are non-null. With brackets [ and
    * ], schema sales and SQL name orders, getSql(true) gives [sales].[orders] and getSql(false)
    * gives [orders]. A null schema is skipped even when requested.
    */
   public String getSql(boolean useSchema) throws IOlapSQLException
   {
      StringBuffer sql = new StringBuffer();

      String tableStart = database.getTableStartBracket();
      String tableEnd = database.getTableEndBracket();

      if (_schemaName != null && useSchema)
      {
         if (tableStart != null)
            sql.append(tableStart);
         sql.append(_schemaName);
         if (tableEnd != null)
            sql.append(tableEnd);
         sql.append('.');
      }

      if (tableStart != null)
         sql.append(tableStart);
      sql.append(_sql);
      if (tableEnd != null)
         sql.append(tableEnd);

      return sql.toString();
   }

   public String toString()
   {
      // With default schema main, a table in main prints as orders, while one in sales prints as
      // sales.orders.
      if (_schemaName != null && !_schemaName.equals(database.getSchema()))
         return getIdentifierWithSchema();
      return _name;
   }

   public String getIdentifierWithSchema()
   {
      if (_schemaName != null)
         return _schemaName + "." + _name;

      return _name;
   }

   /**
    * Adding the database name and SQL name keeps same-named tables in different databases, or with
    * different SQL, apart, for example x:s.t[q].
    */
   private String getFullIdentifier()
   {
      if (_schemaName != null)
         return database.getName() + ":" + _schemaName + "." + _name + "["
               + _sql + "]";
      return database.getName() + ":" + _name + "[" + _sql + "]";
   }

   public void setWhere(SqlExpression where)
   {
      _where = where;
   }

   public SqlExpression getWhere()
   {
      return _where;
   }

   public Set<Column> getColumns()
   {
      return _columns;
   }

   /**
    * Scans all physical and virtual columns for a case-insensitive name match, returning null if
    * none matches.
    */
   public Column getColumn(String name)
   {
      for (Column column : _columns)
         if (column.getName().equalsIgnoreCase(name))
            return column;
      return null;
   }

   public Database getDatabase()
   {
      return database;
   }

   public int compareTo(Table otherTable)
   {
      // Agrees with equals, since both compare full identifiers.
      return getFullIdentifier().compareTo(otherTable.getFullIdentifier());
   }

   public boolean equals(Object other)
   {
      Table otherTable = (Table) other;
      return getFullIdentifier().equals(otherTable.getFullIdentifier());
   }

   public void setSize(long size)
   {
      _size = size;
   }

   public long getSize()
   {
      return _size;
   }

   public int hashCode()
   {
      return getFullIdentifier().hashCode();
   }

   /**
    * Creates a physical column with SQL text and no expression, so isVirtual returns false.
    */
   public Column addColumn(String name, String sql, SqlType type)
   {
      Column column = new Column(name, sql, type);
      _columns.add(column);
      return column;
   }

   /**
    * Creates a virtual column whose SQL text stays null; the usedTables array is stored as given.
    */
   public Column addColumn(String name, SqlExpression expression, SqlType type,
         Table[] usedTables)
   {
      Column column = new Column(name, expression, type, usedTables);
      _columns.add(column);
      return column;
   }
}
