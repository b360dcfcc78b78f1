/*
 * Registers the list function named FOREACH, which takes two parameters of any type. On request it
 * builds a ForeachFunction bound to the given model and to this signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ForeachSignature extends BasicListSignature {

    public String getName() {
        return "FOREACH";
    }

    public Function create(Model model) {
        return new ForeachFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {Expression.TYPE_ANY, Expression.TYPE_ANY };
    }

}
