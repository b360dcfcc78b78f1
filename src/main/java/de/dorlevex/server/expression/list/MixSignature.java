/*
 * Declares MIX with no fixed parameters and any number of open parameters of any type. Its create
 * method builds a MixFunction for the given model and this signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MixSignature extends BasicListSignature {

    public String getName() {
        return "MIX";
    }

    public Function create(Model model) {
        return new MixFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    @Override
    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_ANY;
    }

}
