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
        // Parameter 0 (temp1) is the minuend and may yield many values. Parameter 1 (temp0) is the
        // subtrahend and is subtracted from each of them.
        Iterator<Number> temp1 = (Iterator<Number>) getParameter(0).calc(process, matrix, coordinate);
        Iterator<Number> temp0 = (Iterator<Number>) getParameter(1).calc(process, matrix, coordinate);
        // If either side yields nothing, the null result is returned instead of an empty list.
        if (!temp1.hasNext() || !temp0.hasNext())
            return createNullResult();
        Number f0 = temp0.next();
        if (f0 == null)
            return createNullResult();
        // The subtrahend must be a single value; a second value throws rather than being paired
        // element by element.
        if (temp0.hasNext())
            throw new IOlapError("Multiple values for second argument of SUB function detected");
        List<Number> result = new ArrayList<Number>();
        while (temp1.hasNext()) {
            Number f1 = temp1.next();
            // Null minuends stay as null, so the output has one entry per value of the first
            // argument.
            if (f1 == null)
                result.add(null);
            else if (getReturnType() == TYPE_INTEGER)
                result.add(new Long(f1.longValue() - f0.longValue()));
            else
                result.add(new Double(f1.doubleValue() - f0.doubleValue()));
        }
        return result.iterator();
    }

    public ExpressionType calcReturnType() {
        // The result is integer only if both sides are integer, so 5 - 2.5 gives 2.5 as a double.
        if (TYPE_INTEGER.equals(getParameter(0).getReturnType()) && TYPE_INTEGER.equals(getParameter(1).getReturnType()))
            return TYPE_INTEGER;
        else
            return TYPE_DOUBLE;
    }

}
