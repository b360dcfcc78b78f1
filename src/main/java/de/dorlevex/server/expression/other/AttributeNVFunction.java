/*
 * For each key from parameter 0, lists the attributes whose declared type is a subtype of the type
 * named by parameter 1. The output is a flat string list that alternates each attribute name with
 * a summary of its values.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeNVFunction extends FunctionImpl {
    public AttributeNVFunction(Model model, Signature signature) {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // A null selector or a type name that getTypeByName does not recognise yields the null
        // result before any key is read.
        String attributeSelector = ExpressionHelper.evalString(process, getParameter(1), matrix, coordinate);
        if (attributeSelector == null)
            return createNullResult();
        ExpressionType t = ExpressionType.getTypeByName(attributeSelector);
        if (t == null)
            return createNullResult();
        List<Object> result = new ArrayList<Object>();
        Iterator<Key> resultSet = (Iterator<Key>) getParameter(0).calc(process, matrix, coordinate);
        while (resultSet.hasNext()) {
            Key current = resultSet.next();
            if (current != null) {
                for (String attribute : current.getAttributeNames()) {
                    // The attribute's type is looked up on the key's dimension, and only matching
                    // attributes add a name followed by its summary string.
                    if (current.getDimension().getAttribute(attribute).getType().isSubTypeOf(t)) {
                        result.add(attribute);
                        StringBuffer s = new StringBuffer();
                        int count = 0;
                        Iterator<Object> attrIt = current.getAttributes(attribute);
                        while (attrIt.hasNext()) {
                            if (count > 0)
                                s.append(",");
                            // At most five values are shown. Values a to g give "a,b,c,d,e,...",
                            // while exactly five values end without "...".
                            if (count == 5) {
                                s.append("...");
                                break;
                            }
                            count++;
                            Object value = attrIt.next();
                            // Null values appear as "NULL". Key values add their caption in
                            // brackets only when their dimension has a default text attribute.
                            if (value == null)
                                s.append("NULL");
                            else if (value instanceof Key) {
                                Key keyValue = (Key) value;
                                s.append(keyValue.toString());
                                if (keyValue.getDimension().getDefaultTextAttribute() != null) {
                                    s.append(" [");
                                    s.append(keyValue.getCaption());
                                    s.append("]");
                                }
                            } else
                                s.append(value.toString());
                        }
                        result.add(s.toString());
                    }
                }
            }
        }
        return result.iterator();
    }

    @Override
    public ExpressionType calcReturnType() {
        return TYPE_STRING;
    }

    /**
     * Always non-constant.
     */
    public boolean isConstant() {
        return false;
    }

}
