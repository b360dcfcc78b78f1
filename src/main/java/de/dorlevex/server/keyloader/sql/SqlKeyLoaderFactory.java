/*
 * Builds a SqlKeyLoader from an SQL key-loader configuration element and registers it with a
 * persistent dimension. It then does the same for each key-loader element nested inside that
 * configuration, one level deeper each time. Each nested loader inherits the enclosing loader's id
 * expression and format as its parent id expression and format. It also inherits the database name
 * and prefix. The attribute elements are registered on both the dimension and the loader. Every
 * failure reaches the caller as an IOlapError, and the log scope opened per loader is always
 * closed in the finally block.
 */
package de.dorlevex.server.keyloader.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.xml.data.config.SqlattributeType;
import de.dorlevex.xml.data.config.SqlkeyloaderType;
import de.dorlevex.xml.util.XMLHelper;

import java.text.Format;

public class SqlKeyLoaderFactory extends BasicFactory {
    /**
     * Entry point for a top-level loader, so the inherited parent id expression, parent format,
     * database name and parent prefix all start as null.
     */
    public static SqlKeyLoader createSqlKeyLoader(final Model model, final SqlkeyloaderType sqlConfig,
            final PersistentDimension dimension, final String parentKey, final IOlapProcess process, final int level)
        throws IOlapException {
        return createSqlKeyLoader(model, sqlConfig, dimension, parentKey, null, null, null, process, level, null);
    }

    /**
     * The parent arguments come from the enclosing loader; this config's own parent expression,
     * parent format and parent prefix replace them when present.
     */
    private static SqlKeyLoader createSqlKeyLoader(final Model model, final SqlkeyloaderType sqlConfig,
            final PersistentDimension dimension, final String parentKey, SqlExpression parentIDExpr,
            Format parentFormat, String parentDatabaseName, final IOlapProcess process, final int level,
            String parentPrefix) throws IOlapException {
        Log.push(Log.debug("Creating SQL-KeyLoader for '" + sqlConfig.getExpression() + "'"));
        try {
            // Only nested calls pass a database name, and the inherited parent id expression was
            // parsed against the parent's database.
            if (parentDatabaseName != null) {
                if (!sqlConfig.getDatabase().equals(parentDatabaseName)) {
                    throw new IOlapException("Embedded SQL-KeyLoaders must us the same database as their parents");
                }
            }
            final Database database = model.getDatabase(sqlConfig.getDatabase());
            if (database == null) {
                throw new IOlapException("Unknown database '" + sqlConfig.getDatabase() + "'");
            }

            final SQLParser parser = new SQLParser();

            // A null parse result is treated as absent; the id expression is the one element that
            // must be present.
            SqlExpression expr = parser.parseLazyExpression(sqlConfig.getExpression(), database);
            if (expr == null) {
                throw new IOlapError("Empty id-expression in keyloader");
            }
            final Format exprFormat = parseFormat(sqlConfig.getFormat());

            // A nested loader without its own parent element keeps the outer loader's id
            // expression and format as its parent. A recursive loader must declare a parent
            // expression itself.
            if (sqlConfig.getParent() != null) {
                parentIDExpr = parser.parseLazyExpression(sqlConfig.getParent(), database);
                parentFormat = parseFormat(sqlConfig.getParentformat());
            } else if (sqlConfig.isRecursive()) {
                throw new IOlapError("Parent/Child SQL-Keyloaders (recursive = true) must have a parent-expression");
            }

            if (sqlConfig.getParentPrefix() != null) {
                parentPrefix = sqlConfig.getParentPrefix();
            }

            SqlExpression orderExpression = parser
                    .parseLazyExpression(sqlConfig.getOrder(), database);
            final SqlExpression checkExpression = parser.parseLazyExpression(sqlConfig.getCheck(), database);

            // With no explicit order expression, the order-by-id flag falls back to ordering by
            // the id expression.
            if (orderExpression == null) {
                if (sqlConfig.isOrderById()) {
                    orderExpression = expr;
                }
            }

            final SqlExpression where = parser.parseLazyExpression(sqlConfig.getWhere(), database);

            SqlKeyLoader result = new SqlKeyLoader(model, dimension, database, expr, exprFormat,
                    sqlConfig.getNullValue(), parentKey, parentIDExpr, sqlConfig.getParentNullValue(),
                    parentFormat, sqlConfig.getParentdimension(), sqlConfig.isOrderById(), orderExpression,
                    sqlConfig.isOrderDescending(), where, checkExpression, sqlConfig.isTrim(),
                    sqlConfig.isTrimparent(), KeyLoader.getMode(sqlConfig.getMode()), level,
                    sqlConfig.getLevelName(), sqlConfig.isRecursive(), sqlConfig.isDistinct(),
                    sqlConfig.isIgnoreHierachyViolation(), sqlConfig.getPrefix(), parentPrefix,
                    sqlConfig.isVisible(), sqlConfig.getFetchSize());

            // Each attribute element adds an attribute to the dimension. The type name is also
            // looked up as a dimension, and when one is found the attribute points at it.
            // Key-typed attributes with a relink name also get a reverse attribute on that target
            // dimension pointing back to this one. Only attributes with an expression are handed
            // to the loader itself.
            for (final SqlattributeType attr : XMLHelper.filterContent(sqlConfig.getContent(),
                    SqlattributeType.class)) {
                try {
                    String name = attr.getName();
                    int unique = getUniqueType(attr.getUnique());
                    String attTypeName = attr.getType();
                    if (attTypeName == null) {
                        attTypeName = attr.getType();
                    }
                    ExpressionType attrType = getAttributeType(model, attTypeName);
                    Dimension attrDim = model.getDimension(attTypeName);
                    dimension.addAttribute(name, attrType, attrDim == null ? null
                            : attrDim.getName(), true, unique, attr.isVisible(),
                            attr.getDescription());
                    if (attrType.isSubTypeOf(Expression.TYPE_KEY)) {
                        if (attr.getRelinkAttribute() != null) {
                            attrDim.addAttribute(attr.getRelinkAttribute(), dimension.getExpressionType(),
                                    dimension.getName(), false, Dimension.UNIQUE_FALSE, attr.isVisible(),
                                    attr.getDescription());
                        }
                    }

                    final String attExpr = attr.getExpression();
                    if (attExpr != null) {
                        final SqlExpression attExpression = parser.parseLazyExpression(attExpr, database);
                        result.addAttribute(name, attExpression, attr.isTrim(),
                                parseFormat(attr.getFormat()), attr.getNullValue(), attr.getDimensionAttribute(), attr
                                        .getRelinkAttribute(), attr.isIgnoreMissingTargets(), attr.isDistinct());
                    }
                } catch (Exception e) {
                    // Wraps any failure for one attribute as an IOlapError, keeping its message
                    // and cause.
                    throw new IOlapError(e.getMessage(), e);
                }
            }
            // Registered before the nested loaders are created, so in the order of addKeyLoader
            // calls it comes ahead of them.
            dimension.addKeyLoader(result);

            // A level of -1 means no level tracking and stays -1 for nested loaders; otherwise a
            // loader at level 2 makes its nested loaders level 3.
            int newLevel = level;
            if (level != -1) {
                newLevel = level + 1;
            }
            for (final SqlkeyloaderType subLoader : XMLHelper.filterContent(sqlConfig.getContent(),
                    SqlkeyloaderType.class)) {
                if (newLevel != -1 && subLoader.getLevelName() != null) {
                    dimension.setLevelName(level + 1, subLoader.getLevelName());
                }
                // Nested loaders get no fixed parent key. Their parent ids come from this loader's
                // id expression, format and database, with this loader's prefix as their default
                // parent prefix.
                createSqlKeyLoader(model, subLoader, dimension, null, expr, exprFormat, sqlConfig.getDatabase(),
                        process, newLevel, sqlConfig.getPrefix());
            }
            return result;
        } catch (Exception e) {
            // Checked IOlapExceptions raised above are rethrown here as IOlapError as well.
            throw new IOlapError(e.getMessage(), e);
        } finally {
            Log.pop();
        }
    }
}
