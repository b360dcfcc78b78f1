/*
 * Registers HASUSER in the User group with one string parameter and string as the open parameter
 * type, and creates a HasUserFunction for a model.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasUserSignature extends BasicUserSignature {

    @Override
    public String getName() {
        return "HASUSER";
    }

    @Override
    public Function create(Model model) {
        return new HasUserFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_STRING };
    }

    @Override
    public ExpressionType getOpenParameterType() {
        // Further arguments are strings as well; calc checks values from every parameter.
        return Expression.TYPE_STRING;
    }

}
