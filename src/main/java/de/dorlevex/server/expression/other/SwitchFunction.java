/*
 * Compares the values of the first parameter against pattern parameters and evaluates the result
 * parameter paired with the first matching pattern. Patterns and results alternate from index 1,
 * and the return type is the common super type of all result parameters.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class SwitchFunction extends FunctionImpl {

    public SwitchFunction(Model model, Signature signature) {
        super(model, signature);
    }

    /**
     * Each value of parameter 0 is tried in turn against every pattern value, pairs in order; the
     * first equals match wins. A null value, no values or no match give a null result.
     */
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Iterator<?> value = getParameter(0).calc(process, matrix, filter);
        while (value.hasNext()) {
            Object v = value.next();
            if (v == null) {
                break;
            }
            // parameters after the first come in pairs: pattern, result
            for (int n = 1; n + 1 < countParameters(); n += 2) {
                Iterator<?> pat = getParameter(n).calc(process, matrix, filter);
                while (pat.hasNext()) {
                    Object p = pat.next();
                    if (v.equals(p)) {
                        return getParameter(n + 1).calc(process, matrix, filter);
                    }
                }
            }
        }
        return createNullResult();
    }

    /**
     * Result parameters sit at even indexes 2, 4 and so on, and their types are merged pairwise
     * with getSuperType; the signature declares three fixed parameters, so index 2 is the first
     * result.
     */
    public ExpressionType calcReturnType() {
        ExpressionType result = getParameter(2).getReturnType();
        for (int n = 4; n < countParameters(); n += 2) {
            result = ExpressionHelper.getSuperType(result, getParameter(n).getReturnType());
        }
        return result;
    }

    public boolean isConstant() {
        return allParametersAreConstant();
    }
}
