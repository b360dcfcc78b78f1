/*
 * Declares JOIN with the operator symbol | at operator priority 4. It has no fixed parameters and
 * takes any number of open parameters of any type. Its create method builds a JoinFunction for the
 * model.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class JoinSignature extends BasicListSignature {

    public String getName() {
        return "JOIN";
    }

    public Function create(Model model) {
        return new JoinFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    @Override
    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_ANY;
    }

    @Override
    public String getOperator() {
        return "|";
    }

    @Override
    public int getOperatorPriority() {
        return 4;
    }
}
