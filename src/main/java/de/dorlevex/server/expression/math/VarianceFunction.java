/*
 * Computes the variance of all non-null numbers produced by any number of parameters. The numbers
 * are collected into an AutoPersisitentList tied to the matrix and copied into a double array. The
 * array is passed to Commons Math. The list is closed in a finally block whether or not the
 * calculation succeeds.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;

public class VarianceFunction extends FunctionImpl {
    public VarianceFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @SuppressWarnings("unchecked")
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // The list is created with the matrix and must be closed; the finally block below makes
        // sure that happens.
        AutoPersisitentList<Number> values = new AutoPersisitentList<Number>(matrix);
        try {
            for (int n = 0; n < countParameters(); n++) {
                Iterator<Number> result = (Iterator<Number>) getParameter(n).calc(process, matrix, coordinate);
                while (result.hasNext()) {
                    Number number = result.next();
                    // Null values are dropped, so they neither count toward n nor change the mean.
                    if (number != null)
                        values.add(number);
                }
            }
            double[] all = new double[values.size()];
            for (int n = 0; n < values.size(); n++) {
                all[n] = values.get(n).doubleValue();
            }
            List<Double> resultList = new ArrayList<Double>();
            // StatUtils.variance divides by n - 1, so 1, 2, 3 give 1.0; one value gives 0 and an
            // empty array gives NaN.
            resultList.add(new Double(StatUtils.variance(all)));
            return resultList.iterator();
        } finally {
            // A failure to close is only logged, so the computed result or an earlier exception
            // still reaches the caller.
            try {
                values.close();
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    public ExpressionType calcReturnType() {
        return TYPE_DOUBLE;
    }

    /**
     * Always reported as non-constant, whatever its parameters are.
     */
    @Override
    public boolean isConstant() {
        return false;
    }
}
