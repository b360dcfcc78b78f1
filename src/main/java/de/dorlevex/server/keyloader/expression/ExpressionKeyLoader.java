/*
 * Fills a persistent dimension with keys whose ids come from expressions. load evaluates the
 * parent expression once over the model's root filter. For each parent value it resolves the
 * parent key and evaluates the id expression under a filter narrowed to that parent, creating any
 * key that is missing. It then evaluates every attribute registered through addAttribute under a
 * filter narrowed to that key, and either links the key to a key of the attribute's target
 * dimension or stores the plain value. Attributes must be registered before load runs, and the
 * matrix is committed once after all keys are processed.
 */
package de.dorlevex.server.keyloader.expression;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ExpressionKeyLoader extends KeyLoader {

    /**
     * Per-attribute settings: the expression evaluated for each key, an optional attribute used to
     * search the target dimension instead of its ids, the relink attribute handed to addLink, and
     * whether an unknown target is skipped rather than raised as an error.
     */
    private static class AttributeProperties {
        private Expression expression;
        private String targetAttribute;
        private String relinkAttribute;
        private boolean ignoreMissingTarget;
    }

    private Expression parentIdExpression;
    private Expression idExpression;
    private String levelName;
    /**
     * Keyed by attribute name, so the order in which load visits attributes is not defined, and
     * registering a name a second time replaces the earlier settings.
     */
    private Map<String, AttributeProperties> attributes = new HashMap<String, AttributeProperties>();
    private boolean isVisible;

    protected ExpressionKeyLoader(Model model, PersistentDimension dimension, Expression idExpression,
            Expression parentIdExpression, String levelName, int mode, boolean isVisible) {
        super(model, dimension);
        this.idExpression = idExpression;
        this.parentIdExpression = parentIdExpression;
        this.levelName = levelName;
        this.isVisible = isVisible;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    /**
     * A null name is ignored; a null expression is kept but skipped by load, so such an attribute
     * never gets values.
     */
    public void addAttribute(String name, Expression expression, boolean ignoreMissingTargets, String targetAttribute,
            String relinkAttribute) {
        if (name == null) {
            return;
        }
        AttributeProperties properties = new AttributeProperties();
        properties.expression = expression;
        properties.ignoreMissingTarget = ignoreMissingTargets;
        properties.targetAttribute = targetAttribute;
        properties.relinkAttribute = relinkAttribute;
        attributes.put(name, properties);
    }

    /**
     * Without an id expression nothing is loaded and no matrix is created.
     */
    public void load(IOlapProcess process) throws IOlapException {
        if (idExpression == null) {
            return;
        }
        Matrix matrix = MatrixFactory.createMatrix(getModel(), process);
        Filter f = new Filter(getModel(), getModel().getRootCoordinate(true));
        // A missing parent expression becomes a constant root key, so keys are created directly
        // under the root; the field itself is replaced, so later calls reuse the constant.
        if (parentIdExpression == null) {
            parentIdExpression = new ConstValueExpression(getModel(), getDimension().getRootKey());
        }
        Object parentIdValue;
        for (Iterator<?> i = parentIdExpression.calc(process, matrix, f); i.hasNext();) {
            parentIdValue = i.next();

            Key parent = null;
            // Each parent value works on its own copy of the root filter, so the parent and key
            // set below do not carry over to the next parent.
            Filter itemFilter = f.getCopy();
            // A null parent value leaves parent as null; the ids are still evaluated with the
            // unnarrowed filter and new keys are added with a null parent.
            if (parentIdValue != null) {
                parentIdValue = convertToId(itemFilter, parentIdValue);
                parent = getDimension().findKey(process, parentIdValue.toString());
                // Ids belonging to a parent that cannot be found are skipped entirely rather than
                // created elsewhere.
                if (parent == null) {
                    continue;
                }
                itemFilter.setKey(parent);
            }

            Object value;
            for (Iterator<?> idResult = idExpression.calc(process, matrix, itemFilter); idResult.hasNext();) {
                value = idResult.next();
                if (value == null) {
                    continue;
                }
                value = convertToId(itemFilter, value);

                // Existing keys are reused as they are, so loading again does not create
                // duplicates and does not move a key to a different parent.
                Key key = getDimension().findKey(process, value.toString());
                if (key == null) {
                    key = getDimension().addKey(parent, value.toString(), levelName, isVisible, null);
                }
                // Narrowing the filter to this key makes the attribute expressions below yield
                // values for this key only.
                itemFilter.setKey(key);

                for (String attributeName : attributes.keySet()) {
                    AttributeProperties attributeProperties = attributes.get(attributeName);
                    if (attributeProperties.expression != null) {
                        // Looks up the attribute on the dimension by name; a null target dimension
                        // means the attribute holds plain values rather than links.
                        Dimension attributeDimension = getDimension().getAttribute(attributeName).getTargetDimension();
                        for (Iterator<?> v = attributeProperties.expression.calc(process, matrix, itemFilter); v
                                .hasNext();) {
                            Object attributeValue = v.next();
                            if (attributeValue == null) {
                                continue;
                            }
                            // A null filter converts a Key value to its id without narrowing the
                            // filter that the other attributes still use.
                            attributeValue = convertToId(null, attributeValue);

                            if (attributeDimension != null) {
                                // With a target attribute, the target key is the one whose
                                // attribute equals the value; otherwise the value is taken as a
                                // key id of the target dimension.
                                if (attributeProperties.targetAttribute != null) {
                                    Key attribute = attributeDimension.findByAttribute(attributeProperties.targetAttribute,
                                            attributeValue);
                                    if (attribute == null) {
                                        // An unknown target raises an error naming the attribute,
                                        // the dimension and the value, unless missing targets are
                                        // to be ignored, in which case only this value is dropped.
                                        if (!attributeProperties.ignoreMissingTarget) {
                                            String attributeMsg = "";
                                            if (attributeProperties.targetAttribute != null) {
                                                attributeMsg = new StringBuilder(" [searched by attribute ")
                                                        .append(attributeProperties.targetAttribute).append("]").toString();
                                            }
                                            throw new IOlapError(new StringBuilder("Unable to add attribute ")
                                                    .append(attributeName).append(" ( unknown target-key ")
                                                    .append(attributeDimension.getName()).append(attributeMsg)
                                                    .append(":'").append(attributeValue).append("' )").toString());
                                        }
                                        continue;
                                    }
                                    key.addLink(attributeName, attribute,
                                             attributeProperties.relinkAttribute, process);
                                } else {
                                    Key attribute = attributeDimension.findKey(process, attributeValue.toString());
                                    if (attribute == null) {
                                        if (!attributeProperties.ignoreMissingTarget) {
                                            throw new IOlapError(new StringBuilder("Unable to add attribute ")
                                                    .append(attributeName).append(" ( unknown target-key ")
                                                    .append(attributeDimension.getName()).append(":'")
                                                    .append(attributeValue).append("' )").toString());
                                        }
                                        continue;
                                    }
                                    key.addLink(attributeName, attribute,
                                             attributeProperties.relinkAttribute, process);
                                }
                            } else {
                                // Without a target dimension the converted value is stored on the
                                // key as it is.
                                key.addAttribute(attributeName, attributeValue);
                            }
                        }
                    }
                }
            }
        }
        // A single commit after all parents, keys and attributes have been processed.
        matrix.commit();
    }

    /**
     * Turns a Key result into its id, narrowing the given filter to that key when one is passed;
     * any other value comes back unchanged, e.g. a Key with id "A" yields "A".
     */
    private Object convertToId(Filter itemFilter, Object id) {
        if (id instanceof Key) {
            Key key = (Key) id;
            if (itemFilter != null) {
                itemFilter.setKey(key);
            }
            id = key.getId();
        }
        return id;
    }

}
