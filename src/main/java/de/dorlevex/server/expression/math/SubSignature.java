/*
 * Describes the SUB function: the "-" operator, two number parameters, and a factory for
 * SubFunction.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SubSignature extends BasicMathSignature {
    public String getName() {
        return "SUB";
    }

    public String getOperator() {
        return "-";
    }

    @Override
    public int getOperatorPriority() {
        // Uses the same priority value that AddSignature returns for "+".
        return 4;
    }

    public Function create(Model model) {
        return new SubFunction(model, this);
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_NUMBER, Expression.TYPE_NUMBER };
    }

}
