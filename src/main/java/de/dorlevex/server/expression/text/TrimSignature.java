/*
 * Registers the TRIM text function by name, declares its single string parameter, and creates the
 * TrimFunction that evaluates it for a given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class TrimSignature extends BasicTextSignature {

    @Override
    public String getName() {
        return "TRIM";
    }

    @Override
    public Function create(Model model) {
        return new TrimFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        // Only parameter 0 is read by TrimFunction.calc, so this list and that index must stay in
        // step.
        return new ExpressionType[] { Expression.TYPE_STRING };
    }

}
