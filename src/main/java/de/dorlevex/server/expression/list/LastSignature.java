/*
 * Declares LAST with a list parameter of any type and an integer count. The count defaults to 1,
 * so LAST(x) returns only the final value. Its create method builds a LastFunction.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LastSignature extends BasicListSignature {

    public String getName() {
        return "LAST";
    }

    public Function create(Model model) {
        return new LastFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {Expression.TYPE_ANY, Expression.TYPE_INTEGER, };
    }

    @Override
    public Object[] getDefaultValues() {
        return new Object[] {null, new Long(1)} ;
    }

}
