/*
 * Declares INTERSECT as both the function name and the operator, with no fixed parameters and any
 * number of open parameters of any type. Its create method builds an IntersectFunction for the
 * given model.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IntersectSignature extends BasicListSignature {

    public String getName() {
        return "INTERSECT";
    }

    public Function create(Model model) {
        return new IntersectFunction(model, this);
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    @Override
    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_ANY;
    }

    @Override
    public String getOperator() {
        return "INTERSECT";
    }

}
