/*
 * Names a value type with a string and maps both configuration names and JDBC type codes onto a
 * fixed set of shared constants. Equality and hashing depend only on the name, so a new SqlType
 * with a matching name equals the constant. isSubTypeof adds a small hierarchy: every type fits
 * ANY, and INTEGER and DOUBLE fit NUMBER.
 */
package de.dorlevex.sql.repository;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;

import java.sql.Types;

/**
 * This contains a type, that will be asociated to either a column, a literal or
 * a sql-expression.
 */
public class SqlType
{
   public static final SqlType ANY = new SqlType("ANY");
   public static final SqlType STRING = new SqlType("STRING");
   public static final SqlType NUMBER = new SqlType("NUMBER");
   public static final SqlType INTEGER = new SqlType("INTEGER");
   public static final SqlType DOUBLE = new SqlType("DOUBLE");
   public static final SqlType DATE = new SqlType("DATE");
   public static final SqlType BOOLEAN = new SqlType("BOOLEAN");
   public static final SqlType BLOB = new SqlType("BLOB");

   private String name;

   public SqlType(String type)
   {
      name = type;
   }

   public String toString()
   {
      return name;
   }

   /**
    * Matching ignores case, and both int and integer give INTEGER; any other name, such as
    * varchar, raises SQLRepositoryException.
    */
   public static SqlType getColumnType(String typeName)
         throws SQLRepositoryException
   {
      if (typeName.equalsIgnoreCase("string"))
         return STRING;

      if (typeName.equalsIgnoreCase("int") || typeName.equalsIgnoreCase("integer"))
         return INTEGER;

      if (typeName.equalsIgnoreCase("double"))
         return DOUBLE;

      if (typeName.equalsIgnoreCase("date"))
         return DATE;

      if (typeName.equalsIgnoreCase("boolean"))
         return BOOLEAN;

      if (typeName.equalsIgnoreCase("blob"))
         return BLOB;

      throw new SQLRepositoryException("Unknown column-type '" + typeName + "'"); }

   /**
    * Collapses JDBC codes into coarse types: DECIMAL becomes INTEGER while NUMERIC becomes DOUBLE,
    * TIME and TIMESTAMP become DATE, and OTHER becomes STRING. Codes not listed here are resolved
    * by the given database's own mapping.
    */
   public static SqlType getColumnType(int sqlType, Database database)
         throws IOlapSQLException
   {
      switch (sqlType)
      {
      case Types.LONGVARBINARY:
      case Types.BINARY:
      case Types.BLOB:
         return BLOB;
      case Types.TIME:
      case Types.TIMESTAMP:
      case Types.DATE:
         return DATE;
      case Types.BOOLEAN:
      case Types.BIT:
         return BOOLEAN;
      case Types.BIGINT:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.DECIMAL:
         return INTEGER;
      case Types.NUMERIC:
      case Types.DOUBLE:
      case Types.FLOAT:
      case Types.REAL:
         return DOUBLE;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.OTHER:
      case Types.VARCHAR:
         return STRING;
      default:
         return database.getTypeMapping(sqlType);
      }
   }

   /**
    * For example, INTEGER.isSubTypeof(NUMBER) is true, NUMBER.isSubTypeof(INTEGER) is false, and
    * ANY is a subtype only of ANY.
    */
   public boolean isSubTypeof(SqlType type)
   {
      if (type.equals(ANY))
         return true;

      if (type.equals(NUMBER))
      {
         if (equals(SqlType.INTEGER) || equals(SqlType.DOUBLE))
            return true;
         return false;
      }

      return equals(type);
   }

   @Override
   public boolean equals(Object obj)
   {
      SqlType type = (SqlType) obj;
      return name.equals(type.name);
   }

   @Override
   public int hashCode()
   {
      return name == null ? 0 : name.hashCode();
   }
}
