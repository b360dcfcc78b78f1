/*
 * Declares ROWNUM with two integer parameters, line count then start line, supplies defaults for
 * both, and builds a RownumFunction.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Signature for the 'ROWNUM' function (i.e. statement), which switches the line-dimension to the given sub-selection.
 */
public class RownumSignature extends SignatureImpl {

    public String getName() {
        return "ROWNUM";
    }

    public Function create(Model model) {
        return new RownumFunction(model, this);
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[]{
                Expression.TYPE_INTEGER,
                Expression.TYPE_INTEGER
        };
    }

    /**
     * Defaults follow the parameter order: Long.MAX_VALUE, the largest possible value, as line
     * count, and 0 as start line.
     */
    @Override
    public Object[] getDefaultValues() {
        return new Object[] {
            new Long(Long.MAX_VALUE),
            new Long(0),
        };
    }
}
