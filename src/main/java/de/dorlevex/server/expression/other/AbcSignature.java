/*
 * Describes the ABC function with four fixed parameters, created as AbcFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AbcSignature extends SignatureImpl {
    public String getName() {
        return "ABC";
    }

    public Function create(Model model) {
        return new AbcFunction(model, this);
    }

    /**
     * The order is dimension keys, measure, upper share bound, lower share bound, matching the
     * parameter indices used in AbcFunction.
     */
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_NUMBER, Expression.TYPE_NUMBER,
                Expression.TYPE_NUMBER };
    }
}
