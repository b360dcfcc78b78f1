/*
 * Holds one SQL level of a dynamic dimension: its number, the parsed id, parent, where and sort
 * expressions, and per-attribute settings. Attribute settings live in maps keyed by name and
 * filled together by addAttribute, while the names keep their first-insertion order in a list.
 * Adding an attribute again with the same type keeps one name and adds another expression, and the
 * remaining settings are overwritten by the latest call. SqlDimensionFactory creates one instance
 * per keyloader and fills its attributes before building the levels nested inside it.
 */
package de.dorlevex.server.model.dimension.direct.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.sql.expressions.SqlExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.MultiHashMap;

/**
 * Ein Level-Element in einer dynamischen Dimension.
 * 
 */
class SqlLevel {

  private String _name;
  /**
   * Counted from 1 for the first SQL level below the root.
   */
  private int _level;
  /**
   * Null for a top-level loader that defines no parent expression.
   */
  private SqlExpression _parentExpression;
  private SqlExpression _idExpression;
  private SqlExpression _whereExpression;
  private SqlExpression _sortExpression;
  private boolean _sortDescending;
  /**
   * Keeps each name once, in the order it was first added; getAttributeNames returns this order.
   */
  private List<String> _attributeNames = new ArrayList<String>();
  /**
   * A MultiHashMap gathers every expression put under a name, so repeated definitions accumulate
   * instead of replacing each other.
   */
  private MultiHashMap _attributeExpressions = new MultiHashMap(); // String
                                                                   // ->
                                                                   // Expression[]
  private HashMap<String, ExpressionType> _attributeTypes = new HashMap<String, ExpressionType>(); // String
                                                                                                 // ->
                                                                                                 // ExpressionType
  private HashMap<String, Boolean> _attributeUniques = new HashMap<String, Boolean>(); // String
                                                                                       // ->
                                                                                       // Boolean
  private HashMap<String, String> _attributeTargets = new HashMap<String, String>(); // String
                                                                                     // ->
                                                                                     // String
  private HashMap<String, String> _attributeRelinks = new HashMap<String, String>(); // String
                                                                                     // ->
                                                                                     // String
  private HashMap<String, Boolean> _attributeIgnoreMissingTargets = new HashMap<String, Boolean>(); // String
                                                                                                   // ->
                                                                                                   // Boolean
  private HashMap<String, Boolean> _attributeVisibles = new HashMap<String, Boolean>(); // String
                                                                                         // ->
                                                                                         // Boolean
  private HashMap<String, String> _attributeDescriptions = new HashMap<String, String>(); // String
                                                                                          // ->
                                                                                          // String

  boolean _isSearchable = false;

  /**
   * @param name
   *          Name des Levels.
   * @param level
   *          Level (Detailtiefe) (Beginnend bei 1)
   */
  protected SqlLevel(
      final String name,
      int level,
      final SqlExpression parentExpression,
      final SqlExpression idExpression,
      final SqlExpression whereExpression,
      final SqlExpression sortExpression,
      final boolean sortDescending,
      final boolean isSearchable) {
    _name = name;
    _level = level;
    _parentExpression = parentExpression;
    _idExpression = idExpression;
    _whereExpression = whereExpression;
    _sortExpression = sortExpression;
    _sortDescending = sortDescending;
    _isSearchable = isSearchable;
  }

  public String getName() {
    return _name;
  }

  public int getLevel() {
    return _level;
  }

  protected void addAttribute(
      final String name,
      final SqlExpression expression,
      final ExpressionType type,
      final boolean isUnique,
      final String targetAttribute,
      final String relinkAttribute,
      final boolean ignoreMissingTarget,
      final boolean isVisible,
      final String description) throws IOlapException {
    // The list is searched linearly to keep names unique.
    if ( !_attributeNames.contains( name ) ) {
      _attributeNames.add( name );
    }
    final ExpressionType oldType = _attributeTypes.get( name );
    // A second definition with a different type is rejected, while the same type is accepted:
    // adding "region" twice with one type leaves one name and two expressions.
    if ( oldType != null && !oldType.equals( type ) ) {
      throw new IOlapException( "Multiple expression-types defined for attribute '"
        + name + "' in level '" + _name + "'" );
    }

    _attributeTypes.put( name, type );
    _attributeExpressions.put( name, expression );
    // Unlike the expressions, these settings are replaced, so the last call for a name wins.
    _attributeUniques.put( name, isUnique );

    _attributeVisibles.put( name, isVisible );

    _attributeTargets.put( name, targetAttribute );
    _attributeRelinks.put( name, relinkAttribute );
    _attributeIgnoreMissingTargets.put( name, new Boolean( ignoreMissingTarget ) );

    _attributeDescriptions.put( name, description );
  }

  public SqlExpression getParentExpression() {
    return _parentExpression;
  }

  public SqlExpression getIdExpression() {
    return _idExpression;
  }

  public SqlExpression getWhereExpression() {
    return _whereExpression;
  }

  public SqlExpression getSortExpression() {
    return _sortExpression;
  }

  public boolean isSortDescending() {
    return _sortDescending;
  }

  public String[] getAttributeNames() {
    // Returns a copy, so callers cannot change the level's name list.
    return _attributeNames.toArray( new String[0] );
  }

  protected SqlExpression[] getAttributeExpressions(String attributeName) {
    @SuppressWarnings("unchecked")
    final Collection<SqlExpression> expressions = (Collection<SqlExpression>) _attributeExpressions
      .get( attributeName );
    // The expressions come back in the order they were added.
    return expressions.toArray( new SqlExpression[0] );
  }

  protected ExpressionType getAttributeType(String attributeName) {
    return _attributeTypes.get( attributeName );
  }

  protected boolean isAttributeUnique(String attributeName) {
    // An unknown name or a stored false both give false.
    final Boolean isUnique = _attributeUniques.get( attributeName );
    if ( isUnique != null && isUnique.booleanValue() ) {
      return true;
    }
    return false;
  }

  public boolean isIgnoringMissingTargets(String attributeName) {
    final Boolean ignore = _attributeIgnoreMissingTargets.get( attributeName );
    // An unknown name gives false.
    if ( ignore != null && ignore.booleanValue() ) {
      return true;
    }
    return false;
  }

  public String getTargetAttribute(String attributeName) {
    return _attributeTargets.get( attributeName );
  }

  public String getRelinkAttribute(String attributeName) {
    return _attributeRelinks.get( attributeName );
  }

  public boolean isSearchable() {
    return _isSearchable;
  }

  public boolean isAttributeVisible(String attributeName) {
    // Gives the visibility from the latest addAttribute call for this name.
    return _attributeVisibles.get( attributeName ).booleanValue();
  }

  public String getAttributeDescription(String attributeName) {
    return _attributeDescriptions.get( attributeName );
  }

}
