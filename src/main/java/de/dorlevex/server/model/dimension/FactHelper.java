/*
 * Reads fact metadata from a fact key's "__type" and "__format" attributes: it maps the type name
 * to an expression type and formats values with the stored format in the JVM default locale.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.util.FormatHelper;

import java.util.Locale;

public class FactHelper
{
   /**
    * Type names match case-insensitively against the expression types' names, and "int" is
    * accepted as well for integer. A missing "__type" means double, and any other name raises
    * IOlapException.
    */
   public static ExpressionType getFactType(Key key) throws IOlapException
   {
      Object typeAttribute = key.getAttribute("__type");
      if(typeAttribute == null)
      {
         return Expression.TYPE_DOUBLE;
      }
      String typeName = typeAttribute.toString();
      if(typeName.equalsIgnoreCase(Expression.TYPE_STRING.getName()))
      {
         return Expression.TYPE_STRING;
      }
      if(typeName.equalsIgnoreCase(Expression.TYPE_DOUBLE.getName()))
      {
         return Expression.TYPE_DOUBLE;
      }
      if(typeName.equalsIgnoreCase(Expression.TYPE_INTEGER.getName()) || typeName.equalsIgnoreCase("int"))
      {
         return Expression.TYPE_INTEGER;
      }
      if(typeName.equalsIgnoreCase(Expression.TYPE_DATE.getName()))
      {
         return Expression.TYPE_DATE;
      }
      if(typeName.equalsIgnoreCase(Expression.TYPE_BOOLEAN.getName()))
      {
         return Expression.TYPE_BOOLEAN;
      }
      throw new IOlapException("Unknown fact-type '" + typeName + "'"); 
   }
   
   public static String getFactFormat(Key fact) throws IOlapException
   {
      Object format = fact.getAttribute("__format");
      if(format == null)
      {
         return null;
      }
      return format.toString();
   }
   
   /**
    * A null value returns null before the fact's format is read; a fact without "__format" passes
    * a null format to FormatHelper.
    */
   public static Object format(Object value, Key fact) throws IOlapException
   {
      if(value == null)
      {
         return null;
      }
      return FormatHelper.format(Locale.getDefault(), getFactFormat(fact), value);
   }
}
