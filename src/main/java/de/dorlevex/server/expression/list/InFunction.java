/*
 * Evaluates the IN test. The result is true only when every value produced by the first parameter
 * is found among the values of the second parameter. The second parameter is turned into a list
 * once, and that list is searched linearly for each value. The answer is wrapped as a single
 * boolean result through BooleanHelper.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

public class InFunction extends BasicListFunction {

    public InFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Iterator<?> i = null;
        i = getParameter(0).calc(process, matrix, filter);
        List<?> list = null;
        while (i.hasNext()) {
            Object v = i.next();
            // The list is built only when the first value arrives. So an empty first parameter
            // returns true without the second parameter ever being evaluated.
            if (list == null) {
                // Only build once
                list = buildList(getParameter(1).calc(process, matrix, filter), matrix);
            }
            boolean hasIt = false;
            for (Object o : list) {
                // A null value matches only a null element, because equals cannot be called on
                // null; for example, null IN (1, null) is true.
                if (v == null && o == null) {
                    hasIt = true;
                    break;
                }
                if (v != null && v.equals(o)) {
                    hasIt = true;
                    break;
                }
            }
            // The first value that is not found ends the loop with false, so the remaining values
            // of the first parameter are never read.
            if (!hasIt) {
                return BooleanHelper.createResult(false);
            }
        }
        return BooleanHelper.createResult(true);
    }

    @Override
    public ExpressionType calcReturnType() {
        return TYPE_BOOLEAN;
    }

}
