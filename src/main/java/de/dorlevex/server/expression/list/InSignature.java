/*
 * Declares IN as both the function name and the operator symbol, with priority 3 and two
 * parameters of any type. Its create method builds an InFunction tied to the model and to this
 * signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class InSignature extends BasicListSignature {

    public String getName() {
        return "IN";
    }

    public String getOperator() {
        return "IN";
    }

    public int getPriority() {
        return 3;
    }
    public Function create(Model model) {
        return new InFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {Expression.TYPE_ANY, Expression.TYPE_ANY };
    }

}
