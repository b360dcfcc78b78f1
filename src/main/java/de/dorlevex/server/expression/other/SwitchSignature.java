/*
 * Declares SWITCH in the Boolean group with three fixed parameters of any type (value, first
 * pattern and first result) and TYPE_ANY for further pattern and result parameters, and builds a
 * SwitchFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Signatur of the 'SWITCH' function, an out n equivalent.
 */
public class SwitchSignature extends SignatureImpl {

    @Override
    public String getGroup() {
        return "Boolean";
    }

    public String getName() {
        return "SWITCH";
    }

    public Function create(Model model) {
        return new SwitchFunction(model, this);
    }

    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_ANY;
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[]{
                Expression.TYPE_ANY,
                Expression.TYPE_ANY,
                Expression.TYPE_ANY
        };
    }
}
