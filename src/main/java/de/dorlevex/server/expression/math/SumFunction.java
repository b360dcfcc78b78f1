/*
 * Adds every numeric value produced by all parameters into one total, returning it as a single
 * long or double. The total is built in a double whatever the return type. calcReturnType decides
 * the output form. optimize merges equal parameters before the inherited optimization.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SumFunction extends BasicMathFunction {
    public SumFunction(Model model, Signature signature) {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Summed as a double even for integer results and cast at the end, so integer inputs 3 and
        // 4 give 7.0, then 7L.
        double result = 0;
        boolean valueFound = false;
        for (int n = 0; n < countParameters(); n++) {
            Iterator<?> subResult = getParameter(n).calc(process, matrix, coordinate);
            while (subResult.hasNext()) {
                Object value = subResult.next();
                // Nulls are skipped silently, while non-numeric values are logged and skipped.
                if (value != null) {
                    if (value instanceof Number) {
                        Number d = (Number) value;
                        result += d.doubleValue();
                        valueFound = true;
                    } else {
                        Log.warn("Unable to use function SUM with value " + value);
                    }
                }
            }
        }
        // If no parameter yields a number, the result is null rather than 0.
        if (!valueFound)
            return createNullResult();
        List<Number> resultList = new ArrayList<Number>();
        if (getReturnType().equals(TYPE_INTEGER))
            resultList.add(new Long((long) result));
        else
            resultList.add(new Double(result));
        return resultList.iterator();
    }

    /**
     * Integer only if every parameter is integer-typed; with no parameters the loop is skipped and
     * INTEGER is returned.
     */
    public ExpressionType calcReturnType() {
        for (int n = 0; n < countParameters(); n++) {
            if (!getParameter(n).getReturnType().equals(TYPE_INTEGER))
                return TYPE_DOUBLE;
        }
        return TYPE_INTEGER;
    }

    public Expression optimize(IOlapProcess process) throws IOlapException {
        joinEqualParameters(process);
        return super.optimize(process);
    }
}
