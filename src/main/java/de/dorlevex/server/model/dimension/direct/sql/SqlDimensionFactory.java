/*
 * Builds a SqlDimension from a dimension configuration whose root key holds nested sql-keyloader
 * elements. create lets findLevels walk the keyloaders depth-first, appending one SqlLevel per
 * loader to a shared list, then builds the dimension with the database of the topmost loader and
 * adds the collected levels below the root level. Each loader's expressions are parsed against its
 * own database's SQL repository. A loader without a parent expression takes the id expression of
 * the level appended just before it. Any failure, checked or not, leaves create as an
 * IOlapException.
 */
package de.dorlevex.server.model.dimension.direct.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.xml.data.config.DimensionType;
import de.dorlevex.xml.data.config.KeyType;
import de.dorlevex.xml.data.config.KeyattributeType;
import de.dorlevex.xml.data.config.SqlattributeType;
import de.dorlevex.xml.data.config.SqlkeyloaderType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory um dynamische Dimensionen zu erzeugen.
 * 
 */
public class SqlDimensionFactory extends BasicFactory {

  /**
   * Erzeugt eine dynamische Dimension anhand der uebergebenen
   * Konfigurationsbeschreibung.
   * 
   * @param model
   *          Model, dessen Datenbanken genutzt werden.
   * @param config
   *          Konfiguration der Dimension.
   * @return Dimension
   */
  public static SqlDimension create(
      final Model model,
      final DimensionType config) throws IOlapException {
    try {
      final KeyType rootKey = config.getKey();
      final List<SqlLevel> levels = new ArrayList<SqlLevel>();

      // The returned database is the one of the single keyloader directly under the root key;
      // databases of nested loaders are only used to parse their own expressions. Without such a
      // loader this is null and is passed on as null.
      final Database database = findLevels( model, levels, rootKey.getContent() );

      final String identifier = getDimensionIdentifier( config );

      final SqlDimension dimension = new SqlDimension(
        model,
        config.getName(),
        config.getCaption(),
        database,
        identifier,
        config.getDefaultTextAttribute(),
        config.getBookmarkAttribute(),
        rootKey.getId(),
        config.getCron(),
        config.isLoadChildren(),
        config.isCacheAccessRights());
      dimension.setVisible( config.isVisible() );
      dimension.setDescription( config.getDescription() );

      // Depth 1 counts only the root level (level 0) before the SQL levels are added; findLevels
      // numbers its levels from 1, so the first loader follows the root directly.
      dimension.setDepth( 1 ); // Root-Dimension-Level
      if ( rootKey.getLevelName() != null ) {
        // Only the root's level name is set here; addMissingLevelNames runs after every addLevel
        // call so that it sees the complete set of levels.
        dimension.setLevelName( 0, rootKey.getLevelName() );
      }

      // Levels are added in the depth-first order findLevels produced, so the outermost loader
      // becomes level 1, the loader nested in it level 2, and so on.
      for ( final SqlLevel level : levels ) {
        dimension.addLevel( level );
      }

      dimension.addMissingLevelNames();

      return dimension;
    } catch ( Throwable thr ) {
      // Catching Throwable also turns runtime errors, such as a missing root key, into the checked
      // IOlapException.
      throw IOlapException.convert( thr );
    }
  }

  /**
   * Liest rekursiv alle Level aus. Die Level werden jeweils hinten an die
   * Liste angehaengt.<br>
   * Pruefkritierien:<br>
   * Innerhalb der Level darf es nur Attribute und hoechstens einen Sub-SqlKey
   * geben.
   * 
   * @param elements
   *          Zu durchsuchende Elemente.
   * @param levels
   *          Ergebnis.
   * @return Datenbank des ersten Sub-SqlKeys dieser Ebene oder null.
   */
  private static Database findLevels(
      final Model model,
      final List<SqlLevel> levels,
      final Collection<?> elements) throws IOlapException, IOlapSQLException {
    // database also serves as the "loader already seen" flag for this tier; each recursive call
    // has its own variable, so every nesting tier may hold one keyloader.
    Database database = null;
    for ( final Object element : elements ) {
      if ( element instanceof SqlkeyloaderType ) {
        if ( database != null ) {
          throw new IOlapException(
              "Unable to convert dimension to a dynamic dimension (only one sql-keyloader per level allowed)" );
        }
        final SqlkeyloaderType loader = (SqlkeyloaderType) element;

        // A database name unknown to the model fails here, before any expression is parsed.
        database = model.getDatabase( loader.getDatabase() );
        if ( database == null ) {
          throw new IOlapException( "Unknown database '"
            + loader.getDatabase() + "'" );
        }

        final SQLParser sqlParser = new SQLParser();

        final SqlExpression idExpression = sqlParser.parseExpression(
          loader.getExpression(),
          database.getSqlRepository() );
        SqlExpression parentExpression = sqlParser.parseExpression(
          loader.getParent(),
          database.getSqlRepository() );
        // Falls back to the id expression of the last appended level. Because only one loader per
        // tier is allowed and each level is appended just before its content is scanned, that
        // level is always the enclosing loader: with loader A (level 1) containing B without
        // parent, B gets A's id expression. A top-level loader keeps a null parent expression.
        if ( parentExpression == null && levels.size() > 0 ) {
          final SqlLevel parentLevel = levels.get( levels.size() - 1 );
          parentExpression = parentLevel.getIdExpression();
        }
        final SqlExpression whereExpression = sqlParser.parseExpression(
          loader.getWhere(),
          database.getSqlRepository() );
        final SqlExpression sortExpression = sqlParser.parseExpression(
          loader.getOrder(),
          database.getSqlRepository() );

        // The level number is the list size plus one, e.g. 1 for the first loader and 2 for one
        // nested in it; levels built here are never searchable.
        final SqlLevel level = new SqlLevel(
          loader.getLevelName(),
          levels.size() + 1,
          parentExpression,
          idExpression,
          whereExpression,
          sortExpression,
          loader.isOrderDescending(),
          false );
        // Appended before the nested content is scanned, so loaders inside see this level as their
        // predecessor and get the next number.
        levels.add(
          level);

        // Only attributes are taken here; nested keyloaders in the same content are handled by the
        // recursive call below, which in turn skips these attributes.
        for ( final Object subElement : loader.getContent() ) {
          if ( subElement instanceof SqlattributeType ) {
            final SqlattributeType attribute = (SqlattributeType) subElement;
            // Only "auto" is rejected; any other value but "true" (case-insensitive), including
            // null, makes the attribute non-unique.
            if ( "auto".equalsIgnoreCase( attribute.getUnique() ) ) {
              throw new IOlapException(
                  "Attribute-unqiue-setting 'auto' not supported for direct-sql-dimensions" );
            }
            final boolean isUnique = "true".equalsIgnoreCase( attribute
              .getUnique() );
            final SqlExpression attributeExpression = sqlParser
              .parseExpression(
                attribute.getExpression(),
                database.getSqlRepository() );
            final ExpressionType attributeType = getAttributeType(
              model,
              attribute.getType() );
            // Relinking is rejected, so the relink value handed to addAttribute below is always
            // null.
            if ( attribute.getRelinkAttribute() != null ) {
              throw new IOlapException(
                  "Relinking attributes not supported for direct-sql-dimensions" );
            }
            level.addAttribute(
              attribute.getName(),
              attributeExpression,
              attributeType,
              isUnique,
              attribute.getDimensionAttribute(),
              attribute.getRelinkAttribute(),
              attribute.isIgnoreMissingTargets(),
              attribute.isVisible(),
              attribute.getDescription() );
          }
        }

        // The recursion's returned database is not used here; nested levels are appended to the
        // same list.
        findLevels( model, levels, loader.getContent() );
      } else if ( element instanceof SqlattributeType ) {
        // Ignorieren ...
      } else if ( element instanceof KeyattributeType ) {
        // Ignorieren ...
      } else {
        // Anything other than keyloaders, SQL attributes and key attributes aborts the conversion.
        throw new IOlapException(
            "Unable to convert dimension to a dynamic dimension (only sql-keyloaders allowed)" );
      }
    }
    // Null when this tier has no keyloader.
    return database;
  }
}
