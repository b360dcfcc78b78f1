/*
 * Describes the ATTRIBUTENV function: a key argument and a string type selector, created as
 * AttributeNVFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AttributeNVSignature extends SignatureImpl {
    public String getName() {
        return "ATTRIBUTENV";
    }

    public Function create(Model model) {
        return new AttributeNVFunction(model, this);
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_STRING };
    }

    /**
     * Parameter 0 has no default, shown as null. Parameter 1 defaults to "Any", which is passed as
     * the type name when the selector is omitted.
     */
    @Override
    public Object[] getDefaultValues() {
        Object result[] = new Object[2];
        result[1] = "Any";
        return result;
    }

}
