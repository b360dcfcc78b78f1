/*
 * Adds one configured key, with a fixed id, level name, visibility and description, to a
 * persistent dimension, optionally under an existing parent key. It then attaches constant
 * attributes to that key. The factory builds the loader through the constructor and addAttribute,
 * and load applies the attributes in the order they were added. Each attribute either becomes a
 * link to a key in the attribute's target dimension or is stored as a plain value.
 */
package de.dorlevex.server.keyloader.constant;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.List;

class ConstKeyLoader extends KeyLoader
{
    private String      parentId         = null;
    private String      id               = null;
    /**
     * Attribute settings in insertion order; load walks this list in the same order.
     */
    private List<AttributeProperties> attributes = new ArrayList<AttributeProperties>();
    private String      levelName        = null;
    private boolean     isVisible        = false;
    private String      description      = null;


    /**
     * Settings for one constant attribute. For link attributes, relinkName is passed on to
     * addLink, and targetAttributeName selects an attribute of the target dimension to search by
     * instead of the key id. ignoreMissingTarget makes load skip the attribute when no target key
     * is found.
     */
    private static class AttributeProperties
    {
        private String name;
        private Object value;
        private String relinkName;
        private String targetAttributeName;
        private boolean ignoreMissingTarget;
    }

    protected ConstKeyLoader(Model model, PersistentDimension dimension, String parentId, String id, String levelName, boolean isVisible, String description)
    {
        super(model, dimension);
        this.parentId = parentId;
        this.id = id;
        this.levelName = levelName;
        this.isVisible = isVisible;
        this.description = description;
    }

    protected void addAttribute(String attr, Object values, String relinkName, String targetAttributeName, boolean ignoreMissingTargets)
    {
        AttributeProperties attrProps = new AttributeProperties();

        attrProps.name = attr;
        attrProps.value = values;
        attrProps.relinkName = relinkName;
        attrProps.targetAttributeName = targetAttributeName;
        attrProps.ignoreMissingTarget = ignoreMissingTargets;
        attributes.add(attrProps);
    }

    public boolean check()
    {
        return (false);
    }

    public void load(IOlapProcess op) throws IOlapException
    {
        // The interruption check runs before anything in the dimension is changed.
        op.checkInterrupt();
        Key parent = null;
        Key key = null;

        // A null parentId adds the key at the top level. Otherwise the parent must already be in
        // the dimension, or an IOlapException naming the dimension and parent id is thrown.
        if (parentId == null) {
            Log.trace("Adding " + id);
            key = getDimension().addKey(null, id, levelName, isVisible, description);
        } else {
            parent = getDimension().findKey(op, parentId);
            if (parent == null)
                throw (new IOlapException("Unknown key " + getDimension() + ":" + parentId));
            Log.trace("Adding " + id);
            key = getDimension().addKey(parent, id, levelName, isVisible, description);
        }
        for (AttributeProperties props : attributes) {
            String attr = props.name;
            // The dimension's attribute definition decides how the value is used. A target
            // dimension means the value names a key there, and the factory declares each attribute
            // on the dimension before adding it here, so getAttribute finds it.
            Dimension targetDimension = getDimension().getAttribute(attr).getTargetDimension();
            if (targetDimension != null) {
                Key targetKey;
                if (props.targetAttributeName != null)
                    targetKey = targetDimension.findByAttribute(props.targetAttributeName, props.value.toString());
                else
                    targetKey = targetDimension.findKey(op, props.value.toString());
                // When the target is missing, ignoreMissingTarget skips only this attribute and
                // continues with the next one. Otherwise load stops with an IOlapException naming
                // the target dimension and value.
                if (targetKey == null) {
                    if (props.ignoreMissingTarget)
                        continue;
                    else
                        throw (new IOlapException("Unknown key " + targetDimension.getName() + ":'" + props.value + "'"));
                }
                Log.trace("Attribute " + attr + " = '" + targetKey + "'");
                // The relink name goes with the link; the factory declares that relink attribute
                // on the target dimension.
                key.addLink(attr, targetKey, props.relinkName, op);
            } else {
                Log.trace("Attribute " + attr + " = '" + props.value + "'");
                key.addAttribute(attr, props.value);
            }
        }
    }

    public String toString()
    {
        return ("Constant-Keyloader (" + getDimension() + ":" + id + ")");
    }

    public boolean isRecursive()
    {
        return (false);
    }
}
