/*
 * Builds an expression key loader from its XML configuration and registers it with the dimension.
 * Each configured attribute is defined on the dimension, optionally mirrored on its target
 * dimension, and registered with the loader together with its parsed expression. Nested loader
 * elements are built recursively, each using this loader's id expression as its parent expression
 * so their keys are created under the keys this loader produces. Any failure is rethrown as an
 * IOlapError.
 */
package de.dorlevex.server.keyloader.expression;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.ExpressionattributeType;
import de.dorlevex.xml.data.config.ExpressionkeyloaderType;
import de.dorlevex.xml.util.XMLHelper;

public class ExpressionKeyLoaderFactory extends BasicFactory {

    public static ExpressionKeyLoader createExpressionKeyLoader(Model model, ExpressionkeyloaderType c,
            PersistentDimension dim, String parentId, Expression parent, IOlapProcess process, int level)
            throws IOlapException {

        try {
            Expression idExpression = model.parseExpression(process, c.getExpression(), Expression.TYPE_ANY, null);
            // A parent expression passed in from an enclosing loader takes precedence; otherwise
            // the configured parent expression is parsed, and only if that is absent does the
            // parent id become a constant.
            if (parent == null) {
                parent = model.parseExpression(process, c.getParent(), Expression.TYPE_ANY, null);
                // When neither a configured parent nor a parent id exists the expression stays
                // null, and the loader later falls back to the dimension's root key.
                if (parent == null && parentId != null) {
                    parent = new ConstValueExpression(model, parentId);
                }
            }

            Log.debug("Creating Expression-KeyLoader");

            int mode = KeyLoader.getMode(c.getMode());
            ExpressionKeyLoader kl = new ExpressionKeyLoader(model, dim, idExpression, parent, c.getLevelName(), mode,
                    c.visible);
            // The loader is registered before its attributes are added; they still reach it
            // because the same object is updated below.
            dim.addKeyLoader(kl);

            for (ExpressionattributeType attribute : XMLHelper.filterContent(c.getContent(),
                    ExpressionattributeType.class)) {
                String attributeName = attribute.getName();
                if (attributeName == null) {
                    continue;
                }

                int uniqueType = getUniqueType(attribute.getUnique());

                String typeName = attribute.getType();
                if (typeName == null) {
                    typeName = attribute.getType();
                }

                // The type name may name a dimension; when it does, the attribute refers to that
                // dimension and its values become links to its keys.
                ExpressionType attributeType = getAttributeType(model, typeName);
                Dimension targetDimension = model.getDimension(typeName);

                dim.addAttribute(attributeName, attributeType, targetDimension == null ? null : targetDimension
                        .getName(), true, uniqueType, attribute.isVisible(), attribute.getDescription());

                // A key-typed attribute with a relink attribute also gets a reverse attribute on
                // the target dimension, typed as this dimension, so linked keys can point back.
                if (attributeType.isSubTypeOf(Expression.TYPE_KEY) && attribute.getRelinkAttribute() != null) {
                    targetDimension.addAttribute(attribute.getRelinkAttribute(), dim.getExpressionType(), dim
                            .getName(), false, Dimension.UNIQUE_FALSE, attribute.isVisible(), attribute
                            .getDescription());
                }

                Expression attributeExpression = model.parseExpression(process, attribute.getExpression(),
                        Expression.TYPE_ANY, null);
                boolean ignoreMissingTargets = attribute.isIgnoreMissingTargets();
                String targetAttribute = attribute.getTargetAttribute();
                String relinkAttribute = attribute.getRelinkAttribute();
                kl.addAttribute(attributeName, attributeExpression, ignoreMissingTargets, targetAttribute,
                        relinkAttribute);
            }

            // Level -1 means levels are not tracked and is passed on unchanged; otherwise nested
            // loaders sit one level deeper, e.g. level 2 gives children level 3.
            int subLevel = level;
            if (level != -1) {
                subLevel = level + 1;
            }
            // Nested loaders get no parent id and take this loader's id expression as their
            // parent, so each of their parent values is an id produced here.
            for (ExpressionkeyloaderType klEx : XMLHelper.filterContent(c.getContent(), ExpressionkeyloaderType.class)) {
                if (subLevel != -1 && klEx.getLevelName() != null) {
                    dim.setLevelName(level + 1, klEx.getLevelName());
                }
                createExpressionKeyLoader(model, klEx, dim, null, idExpression, process, subLevel);
            }

            return kl;
        } catch (Exception e) {
            throw new IOlapError(e.getMessage(), e);
        }
    }

}
