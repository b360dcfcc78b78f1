/*
 * Subtracts one number from each value of a possibly multi-valued first argument and returns the
 * differences in the same order. calcReturnType picks long arithmetic only when both arguments are
 * integer-typed, and calc reads that choice through getReturnType.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubFunction extends BasicMathFunction {
    public SubFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @SuppressWarnings("unchecked")
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Parameter 0 (minuends) is the minuend and may yield many values. Parameter 1
        // (subtrahends) is the subtrahend and is subtracted from each of them.
        Iterator<Number> minuends = (Iterator<Number>) getParameter(0).calc(process, matrix, coordinate);
        Iterator<Number> subtrahends = (Iterator<Number>) getParameter(1).calc(process, matrix, coordinate);
        // If either argument produces no values at all, the result is the null result and nothing
        // is computed.
        if (!minuends.hasNext() || !subtrahends.hasNext())
            return createNullResult();
        Number subtrahend = subtrahends.next();
        if (subtrahend == null)
            return createNullResult();
        // Only one subtrahend is allowed; a second value from parameter 1 is an error, not an
        // extra subtraction.
        if (subtrahends.hasNext())
            throw new IOlapError("Multiple values for second argument of SUB function detected");
        List<Number> result = new ArrayList<Number>();
        while (minuends.hasNext()) {
            Number minuend = minuends.next();
            // A null minuend keeps its place as null, so minuends 5, null, 9 with subtrahend 2
            // give 3, null, 7.
            if (minuend == null)
                result.add(null);
            else if (getReturnType() == TYPE_INTEGER)
                result.add(new Long(minuend.longValue() - subtrahend.longValue()));
            else
                result.add(new Double(minuend.doubleValue() - subtrahend.doubleValue()));
        }
        return result.iterator();
    }

    /**
     * Integer only when both operands are integer-typed; for example INTEGER minus DOUBLE yields
     * DOUBLE.
     */
    public ExpressionType calcReturnType() {
        if (TYPE_INTEGER.equals(getParameter(0).getReturnType()) && TYPE_INTEGER.equals(getParameter(1).getReturnType()))
            return TYPE_INTEGER;
        else
            return TYPE_DOUBLE;
    }

}
