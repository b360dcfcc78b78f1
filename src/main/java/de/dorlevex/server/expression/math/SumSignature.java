/*
 * Describes the SUM function: any number of number-typed arguments, created as SumFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SumSignature extends BasicMathSignature {
    public String getName() {
        return "SUM";
    }

    public Function create(Model model) {
        return new SumFunction(model, this);
    }

    /**
     * No fixed parameters; every argument is an open parameter of the type given below.
     */
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_NUMBER;
    }

}
