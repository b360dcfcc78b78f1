/*
 * Returns the last n values of the first parameter, where n is the first value of the second
 * parameter. It slides a buffer over the whole input and drops the buffer's head whenever the
 * buffer grows past n.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LastFunction extends BasicListFunction {

    public LastFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Iterator<?> countResult = getParameter(1).calc(process, matrix, filter);
        // A missing or null count gives an empty result before the first parameter is evaluated.
        if (!countResult.hasNext()) {
            return createEmptyResult();
        }
        Number count = (Number) countResult.next();
        if (count == null) {
            return createEmptyResult();
        }
        List<Object> buffer = new LinkedList<Object>();
        Iterator<?> result = getParameter(0).calc(process, matrix, filter);
        while (result.hasNext()) {
            buffer.add(result.next());
            // For n = 2 and the input a, b, c, the buffer ends as b, c. When n is zero or less,
            // each added value is removed again, so the result is empty.
            if (buffer.size() > count.intValue()) {
               buffer.remove(0);
            }
        }
        return buffer.iterator();
       
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

}
