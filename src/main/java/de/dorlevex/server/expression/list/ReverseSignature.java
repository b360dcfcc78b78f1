/*
 * Declares REVERSE with one parameter of any type. Its create method builds a ReverseFunction tied
 * to the given model and this signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ReverseSignature extends BasicListSignature {

    public String getName() {
        return "REVERSE";
    }

    public Function create(Model model) {
        return new ReverseFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {Expression.TYPE_ANY };
    }

}
