/*
 * Describes the VARIANCE function: any number of number-typed arguments, created as
 * VarianceFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class VarianceSignature extends BasicMathSignature {
    public String getName() {
        return "VARIANCE";
    }

    public Function create(Model model) {
        return new VarianceFunction(model, this);
    }

    /**
     * No fixed parameters; every argument is open and number-typed.
     */
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[0];
    }

    public ExpressionType getOpenParameterType() {
        return Expression.TYPE_NUMBER;
    }

}
