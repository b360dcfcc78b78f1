/*
 * Registers HASROLES in the User group with one string parameter and string as the open parameter
 * type, and creates a HasRolesFunction for a model.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasRolesSignature extends BasicUserSignature {

    @Override
    public String getName() {
        return "HASROLES";
    }

    @Override
    public Function create(Model model) {
        return new HasRolesFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_STRING };
    }

    @Override
    public ExpressionType getOpenParameterType() {
        // String is also the open parameter type, matching how calc walks every parameter via
        // countParameters.
        return Expression.TYPE_STRING;
    }

}
