/*
 * Builds constant key loaders from a key element of the XML configuration, working down the
 * element tree recursively. For each key it creates a ConstKeyLoader and, on fact dimensions,
 * turns type, format and unit into the reserved attributes __type, __format and __unit. It
 * declares each keyattribute on the dimension and converts its value, then registers the loader
 * with the dimension. It then walks the child elements, creating loaders of the matching kind one
 * level deeper with this key's id as their parent. A log context is pushed on entry and popped in
 * finally, and every exception leaves as an IOlapError.
 */
package de.dorlevex.server.keyloader.constant;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.keyloader.expression.ExpressionKeyLoaderFactory;
import de.dorlevex.server.keyloader.number.NumberKeyLoaderFactory;
import de.dorlevex.server.keyloader.sql.SqlKeyLoaderFactory;
import de.dorlevex.server.keyloader.time.TimeKeyLoaderFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.ExpressionkeyloaderType;
import de.dorlevex.xml.data.config.KeyType;
import de.dorlevex.xml.data.config.KeyattributeType;
import de.dorlevex.xml.data.config.NumberkeyloaderType;
import de.dorlevex.xml.data.config.SqlkeyloaderType;
import de.dorlevex.xml.data.config.TimekeyloaderType;
import de.dorlevex.xml.util.XMLHelper;

public class ConstKeyLoaderFactory extends BasicFactory
{
    /**
     * parentId is the id of the enclosing key and may be null for a top-level key, as
     * ConstKeyLoader.load shows. level is the depth of ktc, and its children are built at level +
     * 1.
     */
    public static ConstKeyLoader createConstKeyLoader(IOlapProcess op, Model model, KeyType ktc, PersistentDimension dimension, String parentId, int level) throws IOlapError
    {
        // The push is paired with the pop in finally, so the log stack stays balanced even when
        // building fails.
        Log.push(Log.debug("Creating constant key-loader for '"+ktc.getId()+"'"));
        try {
            ConstKeyLoader keyLoader = new ConstKeyLoader(model, dimension, parentId, ktc.getId(), ktc.getLevelName(), ktc.isVisible(), ktc.getDescription());
            Object o;
            String s;

            // Only fact dimensions get these reserved attributes. Each one is declared only when
            // its value is set, as a non-unique, invisible string attribute with no target
            // dimension.
            if (dimension.isFactDimension()) {
                s = ktc.getType();
                if (s != null) {
                    Log.trace("Setting type to '" + ktc.getType() + "'");
                    dimension.addAttribute("__type", Expression.TYPE_STRING, null, true, Dimension.UNIQUE_FALSE, false, null);
                    keyLoader.addAttribute("__type", s, null, null, false);
                }
                s = ktc.getFormat();
                if (s != null) {
                    Log.trace("Setting format to '" + ktc.getFormat() + "'");
                    dimension.addAttribute("__format", Expression.TYPE_STRING, null, true, Dimension.UNIQUE_FALSE, false, null);
                    keyLoader.addAttribute("__format", s, null, null, false);
                }
                s = ktc.getUnit();
                if (s != null) {
                    Log.trace("Setting unit to '" + ktc.getUnit() + "'");
                    dimension.addAttribute("__unit", Expression.TYPE_STRING, null, true, Dimension.UNIQUE_FALSE, false, null);
                    keyLoader.addAttribute("__unit", s, null, null, false);
                }
            }
            // The reserved names are rejected for every dimension, fact or not, so configured
            // attributes cannot clash with the fact settings above. A missing name is rejected
            // too.
            for (KeyattributeType kac : XMLHelper.filterContent(ktc.getContent(), KeyattributeType.class)) {
                Dimension targetDimension;
                s = kac.getName();
                if (s == null)
                    throw (new IOlapException("No attribute-name or -dimension defined"));
                if (s.equals("__type"))
                    throw (new IOlapException("Use the 'type' attribute to set a fact-type"));
                if (s.equals("__format"))
                    throw (new IOlapException("Use the 'format' attribute to set a fact-format"));
                if (s.equals("__unit"))
                    throw (new IOlapException("Use the 'unit' attribute to set a fact-unit"));
                // The configured type name is used twice. It is mapped to an expression type, and
                // it is also looked up as a dimension of the model. When it names a dimension, the
                // attribute is declared with that dimension as its target and load treats it as a
                // link.
                ExpressionType valType = getAttributeType(model, kac.getType());
                targetDimension = model.getDimension(kac.getType());
                dimension.addAttribute(s, valType, (targetDimension == null) ? null : targetDimension.getName(), true, getUniqueType(kac.getUnique()), kac.isVisible(), kac.getDescription());
                // A relink attribute is declared on the target dimension, pointing back to this
                // dimension and typed with this dimension's expression type. It is not unique and
                // takes this attribute's visibility and description.
                if (kac.getRelinkAttribute() != null) {
                    targetDimension.addAttribute(kac.getRelinkAttribute(), dimension.getExpressionType(), dimension.getName(), false, Dimension.UNIQUE_FALSE, kac.isVisible(), kac.getDescription());
                }
                o = kac.getValue();
                // Conversion happens here, while the configuration is read, so a value that does
                // not fit its type fails the build instead of the later load.
                keyLoader.addAttribute(s, KeyLoader.convertAttributeValue(o, valType), kac.getRelinkAttribute(), kac.getDimensionAttribute(), kac.isIgnoreMissingTargets());
            }

            // The loader is registered before any loader for its child elements is created.
            dimension.addKeyLoader(keyLoader);
            // Second pass over the same content: keyattribute elements are ignored here, and other
            // unrecognised element types are skipped. When a nested loader element gives a level
            // name, it is set on the dimension for depth level + 1.
            for (Object xmlObject : ktc.getContent()) {
                if (xmlObject instanceof KeyType) {
                    KeyType xmlKeyType = (KeyType) xmlObject;
                    if (xmlKeyType.getLevelName() != null)
                        dimension.setLevelName(level + 1, xmlKeyType.getLevelName());
                    // Recursion follows the XML nesting, with this key's id becoming the child's
                    // parentId.
                    createConstKeyLoader(op, model, xmlKeyType, dimension, ktc.getId(), level + 1);
                } else if (xmlObject instanceof SqlkeyloaderType) {
                    SqlkeyloaderType sqlKeyLoader = (SqlkeyloaderType) xmlObject;
                    if (sqlKeyLoader.getLevelName() != null)
                        dimension.setLevelName(level + 1, sqlKeyLoader.getLevelName());
                    SqlKeyLoaderFactory.createSqlKeyLoader(model, sqlKeyLoader, dimension, ktc.getId(), op, level + 1);
                } else if (xmlObject instanceof TimekeyloaderType) {
                    TimekeyloaderType timeKeyLoader = (TimekeyloaderType) xmlObject;
                    if (timeKeyLoader.getLevelName() != null)
                        dimension.setLevelName(level + 1, timeKeyLoader.getLevelName());
                    // The time loader receives the parent id wrapped in single quotes, so id total
                    // arrives as 'total'. The other arguments are nulls and zeros.
                    TimeKeyLoaderFactory.createTimeKeyLoader(model, timeKeyLoader, dimension, "'" + ktc.getId() + "'", null, 0, null, 0, null, op, null, null, null,level + 1);
                } else if (xmlObject instanceof NumberkeyloaderType) {
                    NumberkeyloaderType numberKeyLoader = (NumberkeyloaderType) xmlObject;
                    if (numberKeyLoader.getLevelName() != null)
                        dimension.setLevelName(level + 1, numberKeyLoader.getLevelName());
                    // Unlike the other nested loaders, the number loader is called without a level
                    // argument.
                    NumberKeyLoaderFactory.createNumberKeyLoader(model, numberKeyLoader, dimension, ktc.getId(), op);
                } else if (xmlObject instanceof ExpressionkeyloaderType) {
                    ExpressionkeyloaderType expressionKeyLoader = (ExpressionkeyloaderType) xmlObject;
                    if (expressionKeyLoader.getLevelName() != null)
                        dimension.setLevelName(level + 1, expressionKeyLoader.getLevelName());
                    ExpressionKeyLoaderFactory.createExpressionKeyLoader(model, expressionKeyLoader, dimension, ktc.getId(), null, op,level + 1);
                }
            }
            return (keyLoader);
        } catch (Exception e) {
            // IOlapException from the checks above and any other exception are all rethrown as
            // IOlapError, keeping the original message and cause.
            throw (new IOlapError(e.getMessage(), e));
        } finally {
            Log.pop();
        }
    }
}
