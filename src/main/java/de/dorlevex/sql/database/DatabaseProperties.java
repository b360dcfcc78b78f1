/*
 * Reads the SQL dialect settings for one database product out of a Properties object and exposes
 * them through getters. The constructor first picks a key prefix: it scans every key ending in
 * ".pattern" and matches that key's value against the product name with wildcards, ignoring case.
 * If nothing matches, it falls back to a generic prefix. Each setting is then read as prefix plus
 * a fixed suffix. A missing key leaves its field null, so null means "not set for this product".
 * The fields are written only in the constructor and the getters just return them.
 */
package de.dorlevex.sql.database;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.util.StringHelper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DatabaseProperties {

   /**
    * Every setting starts as null and is assigned only when its key exists, so callers must
    * null-check the Boolean and Integer getters before unboxing.
    */
   private Boolean _useAliases = null;

   private Boolean _useSchema = null;

   private Boolean _useJoins = null;

   private Boolean _dropInWithNull = null;

   private Boolean _groupByIndex = null;

   private Boolean _groupBySubselect = null;

   private Boolean _orderByIndex = null;

   private Integer _maxINCount = null;

   private String _singleInOperator = null;

   private Integer _timeout = null;

   private String _concatOperator = null;

   private String _tableStart = null;

   private String _tableEnd = null;

   private String _columnStart = null;

   private String _columnEnd = null;

   private String _tableTypes = null;

   private String _escapeCharacter = null;

   private String _quoteEscapeCharacter = null;

   /**
    * Never null; it stays empty when no ".typeMapping" key exists or when every entry fails to
    * parse.
    */
   private Map<Integer, SqlType> _typeMappings = new HashMap<Integer, SqlType>();

   private String _charset = null;

   private String _limitSyntax = null;

   private Boolean _loadTableSizes = null;

   private Boolean _loadLinks = null;

   public DatabaseProperties(Properties properties, String productName) throws IOlapSQLException {
      // find the property prefix whose ".pattern" matches the product name
      String key = null;
      // Properties enumeration order is not defined, so if several patterns match the product
      // name, which prefix wins depends on that order; the loop stops at the first match it sees.
      for (Enumeration<?> propertyNames = properties
            .propertyNames(); propertyNames.hasMoreElements();) {
         String element = (String) propertyNames.nextElement();
         if (element.endsWith(".pattern")) {
            // Both the pattern and the product name are upper-cased, so "oracle*" matches "Oracle
            // Database".
            String pattern = properties.getProperty(element).toUpperCase();
            if (StringHelper.compareWithWildcards(pattern, productName.toUpperCase())) {
               // Strips the eight characters of ".pattern"; for example "a.b.oracle.pattern"
               // yields the prefix "a.b.oracle", and "a.b.oracle.useJoins" is read below.
               key = element.substring(0, element.length() - 8);
               break;
            }
         }
      }
      if (key == null) {
         // With no matching pattern, the generic prefix's keys are used; if those are absent too,
         // every setting stays null.
         key = "de.dorlevex.server.database.generic";
      }

      // The pushed log entry is removed by Log.pop in the finally block, so it is balanced even
      // when a value fails to parse.
      Log.push(Log.trace(
            new StringBuilder().append("Using properties ").append(key).append(" for database-product '")
                  .append(productName).append("'").toString()));
      try {

      String useAliases = properties.getProperty(key + ".useAliases");
      if (useAliases != null) {
         // new Boolean(String) yields true only for "true" in any letter case; any other present
         // value, such as "yes" or "1", becomes false rather than null.
         _useAliases = new Boolean(useAliases);
         Log.trace("useAliases = " + _useAliases);
      }

      String useSchema = properties.getProperty(key + ".useSchema");
      if (useSchema != null) {
         _useSchema = new Boolean(useSchema);
         Log.trace("useSchema = " + _useSchema);
      }

      String useJoins = properties.getProperty(key + ".useJoins");
      if (useJoins != null) {
         _useJoins = new Boolean(useJoins);
         Log.trace("useJoins = " + _useJoins);
      }

      String groupByIndex = properties.getProperty(key + ".groupByIndex");
      if (groupByIndex != null) {
         _groupByIndex = new Boolean(groupByIndex);
         Log.trace("groupByIndex = " + _groupByIndex);
      }

      String groupBySubselect = properties.getProperty(key + ".groupBySubselect");
      if (groupBySubselect != null) {
         _groupBySubselect = new Boolean(groupBySubselect);
         Log.trace("groupBySubselect = " + _groupBySubselect);
      }

      String orderByIndex = properties.getProperty(key + ".orderByIndex");
      if (orderByIndex != null) {
         _orderByIndex = new Boolean(orderByIndex);
         Log.trace("orderByIndex = " + _orderByIndex);
      }

      String dropInWithNull = properties.getProperty(key + ".dropInWithNull");
      if (dropInWithNull != null) {
         _dropInWithNull = new Boolean(dropInWithNull);
         Log.trace("dropInWithNull = " + _dropInWithNull);
      }

      String maxInCount = properties.getProperty(key + ".maxInCount");
      if (maxInCount != null) {
         // The key suffix is ".maxInCount" although the field is _maxINCount. A non-numeric value
         // throws NumberFormatException, which is not caught here, so the whole constructor fails.
         _maxINCount = new Integer(maxInCount);
         Log.trace("maxInCount = " + _maxINCount);
      }

      // String settings are stored exactly as written, without trimming; a key present with an
      // empty value gives an empty string, not null.
      _singleInOperator = properties.getProperty(key + ".singleInOperator");
      if (_singleInOperator != null) {
         Log.trace("singleInOperator = " + _singleInOperator);
      }

      String timeout = properties.getProperty(key + ".timeout");
      if (timeout != null) {
         // The timeout is parsed the same way as maxInCount, so a malformed value also aborts
         // construction.
         _timeout = new Integer(timeout);
         Log.trace("timeout = " + _timeout);
      }

      String loadTableSizes = properties.getProperty(key + ".loadTableSizes");
      if (loadTableSizes != null) {
         _loadTableSizes = new Boolean(loadTableSizes);
         Log.trace("loadTableSizes = " + _loadTableSizes);
      }

      String loadLinks = properties.getProperty(key + ".loadLinks");
      if (loadLinks != null) {
         _loadLinks = new Boolean(loadLinks);
         Log.trace("loadLinks = " + _loadLinks);
      }

      _concatOperator = properties.getProperty(key + ".concatOperator");
      if (_concatOperator != null) {
         Log.trace("concatOperator = " + _concatOperator);
      }

      _tableStart = properties.getProperty(key + ".tableStart");
      if (_tableStart != null) {
         Log.trace("tableStart = " + _tableStart);
      }

      _tableEnd = properties.getProperty(key + ".tableEnd");
      if (_tableEnd != null) {
         Log.trace("tableEnd = " + _tableEnd);
      }

      _columnStart = properties.getProperty(key + ".columnStart");
      if (_columnStart != null) {
         Log.trace("columnStart = " + _columnStart);
      }

      _columnEnd = properties.getProperty(key + ".columnEnd");
      if (_columnEnd != null) {
         Log.trace("columnEnd = " + _columnEnd);
      }

      _tableTypes = properties.getProperty(key + ".tableTypes");
      if (_tableTypes != null) {
         Log.trace("tableTypes = " + _tableTypes);
      }

      _escapeCharacter = properties.getProperty(key + ".escapeCharacter");
      if (_escapeCharacter != null) {
         Log.trace("escapeCharacter = " + _escapeCharacter);
      }
      
      _quoteEscapeCharacter = properties.getProperty(key + ".quoteEscapeCharacter");
      if (_quoteEscapeCharacter != null) {
         Log.trace("quoteEscapeCharacter = " + _quoteEscapeCharacter);
      }

      // The value is read from the ".charset" key and returned by getDefaultCharset.
      _charset = properties.getProperty(key + ".charset");
      if (_charset != null) {
         Log.trace("charset = " + _charset);
      }

      _limitSyntax = properties.getProperty(key + ".limitSyntax");
      if (_limitSyntax != null) {
         Log.trace("limitSyntax = " + _limitSyntax);
      }

      String typeMappingText = properties.getProperty(key + ".typeMapping");
      if (typeMappingText != null) {
         // Each entry has the form "code:typeName". For example, "12:name" maps source type 12 to
         // SqlType.getColumnType("name").
         String[] typeMappings = StringHelper.splitString(typeMappingText);
         for (int i = 0; i < typeMappings.length; i++) {
            // Each entry has its own catch-all handler, so a non-numeric code or a missing ":"
            // only logs a warning and the remaining entries are still mapped.
            try {
               String[] typeMapping = StringHelper.splitString(typeMappings[i], ":");
               int sourceType = Integer.parseInt(typeMapping[0]);
               SqlType targetType = SqlType.getColumnType(typeMapping[1]);
               // If the same source code appears twice, the later entry replaces the earlier one
               // in the HashMap.
               _typeMappings.put(new Integer(sourceType), targetType);
               Log.trace(new StringBuilder().append(sourceType).append(" mapped to ").append(targetType).toString());
            } catch (Throwable e) {
               Log.warn("Unable to map database-type (" + e.getMessage() + ")");
            }
         }
      }
      } finally {
         Log.pop();
      }
   }

   public String getConcatOperator() {
      return _concatOperator;
   }

   public Integer getTimeout() {
      return _timeout;
   }

   public Integer getMaxINCount() {
      return _maxINCount;
   }

   public String getSingleInOperator() {
      return _singleInOperator;
   }

   public String getTableStart() {
      return _tableStart;
   }

   public String getTableEnd() {
      return _tableEnd;
   }

   public String getColumnStart() {
      return _columnStart;
   }

   public String getColumnEnd() {
      return _columnEnd;
   }

   public Boolean getUseAliases() {
      return _useAliases;
   }

   public Boolean getGroupByIndex() {
      return _groupByIndex;
   }

   public Boolean getGroupBySubselect() {
      return _groupBySubselect;
   }

   public Boolean getOrderByIndex() {
      return _orderByIndex;
   }

   public Boolean getUseSchema() {
      return _useSchema;
   }

   public Boolean getUseJoins() {
      return _useJoins;
   }

   public Boolean getDropInWithNull() {
      return _dropInWithNull;
   }

   public String getTableTypes() {
      return _tableTypes;
   }
   
   
   /**
    * @return a string that should be placed in front of a '_' or a '%' to quote them
    */
   public String getEscapeCharacter() {
      return _escapeCharacter;
   }

   /**
    * It seems to be necessary to escape the escape character itself (within the query!),
    * so you should place this string in front of the escape-character, if you want to 
    * quote the '_' or '%' 
    * (if this is null, no escaping of the escape-character itself is necessary)
    */
   public String getQuoteEscapeCharacter() {
      return _quoteEscapeCharacter;
   }
   
   /**
    * Returns the internal map itself, so a caller that modifies it changes this object's mappings.
    */
   public Map<Integer, SqlType> getTypeMappings() {
      return _typeMappings;
   }

   public String getDefaultCharset() {
      return _charset;
   }

   /**
    * Returned unparsed; interpreting the syntax is left to the caller.
    */
   public String getLimitSyntax() {
      return _limitSyntax;
   }
   
   
   public Boolean getLoadTableSizes() {
      return _loadTableSizes;
   }
   
   public Boolean getLoadLinks() {
      return _loadLinks;
   }
   
}
