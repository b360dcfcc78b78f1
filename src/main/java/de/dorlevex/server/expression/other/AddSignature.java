/*
 * Describes the ADD function: the "+" operator, with the same priority as SUB, taking any number
 * of arguments of any type and created as AddFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AddSignature extends SignatureImpl {
    public String getName() {
        return "ADD";
    }

    public String getOperator() {
        return "+";
    }

    @Override
    public int getOperatorPriority() {
        return 4;
    }

    public Function create(Model model) {
        return new AddFunction(model, this);
    }

    /**
     * No fixed parameters; all arguments are open and accept TYPE_ANY.
     */
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_ANY;
    }

}
