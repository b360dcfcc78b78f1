/*
 * Implements "+" over arguments of any type. The combined return type is the common super type of
 * all parameters. calc uses it to choose between long addition, double addition, string
 * concatenation and key joining, and any other type falls back to concatenation. optimize replaces
 * the whole expression with a SumFunction holding the same parameters when every parameter is
 * numeric. In that case the numeric branches here are used only when optimize has not run.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.list.JoinFunction;
import de.dorlevex.server.expression.math.SumFunction;
import de.dorlevex.server.expression.math.SumSignature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddFunction extends FunctionImpl {
    /**
     * Computed lazily by calcReturnType and reused on later calls.
     */
    private ExpressionType returnType = null;

    public AddFunction(Model model, Signature signature) {
        super(model, signature);
    }

    /**
     * The branches are tested in this order and the first match wins; any type matching none of
     * them is concatenated as a string.
     */
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        ExpressionType eType = getReturnType();
        if (eType.isSubTypeOf(TYPE_INTEGER))
            return addInteger(process, matrix, coordinate);
        else if (eType.isSubTypeOf(TYPE_NUMBER))
            return addDouble(process, matrix, coordinate);
        else if (eType.isSubTypeOf(TYPE_STRING))
            return addString(process, matrix, coordinate);
        else if (eType.isSubTypeOf(TYPE_KEY))
            return addKeys(process, matrix, coordinate);
        else {
            return addString(process, matrix, coordinate);
        }
    }

    @Override
    public ExpressionType calcReturnType() {
        // Folds the parameter types pairwise through ExpressionHelper.getSuperType; with no
        // parameters the type is TYPE_ALL.
        if (returnType == null) {
            if (countParameters() != 0) {
                returnType = getParameter(0).getReturnType();
                for (int n = 1; n < countParameters(); n++) {
                    ExpressionType oType = getParameter(n).getReturnType();
                    returnType = ExpressionHelper.getSuperType(returnType, oType);
                }
            } else
                returnType = TYPE_ALL;
        }
        return returnType;
    }

    @SuppressWarnings("unchecked")
    private Iterator<Long> addInteger(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Each number is truncated by longValue before it is added. Non-numbers are skipped
        // without logging, unlike in SumFunction. If no number is seen, a NullIterator is
        // returned.
        long result = 0;
        boolean valueFound = false;
        for (int n = 0; n < countParameters(); n++) {
            Iterator<?> subResult = getParameter(n).calc(process, matrix, coordinate);
            while (subResult.hasNext()) {
                Object value = subResult.next();
                if (value != null && value instanceof Number) {
                    Number d = (Number) value;
                    result += d.longValue();
                    valueFound = true;
                }
            }
        }
        if (valueFound) {
            List<Long> resultList = new ArrayList<Long>();
            resultList.add(new Long(result));
            return resultList.iterator();
        } else
            return new NullIterator<Long>();
    }

    @SuppressWarnings("unchecked")
    private Iterator<Double> addDouble(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Same as addInteger, but with double arithmetic.
        double result = 0;
        boolean valueFound = false;
        for (int n = 0; n < countParameters(); n++) {
            Iterator<?> subResult = getParameter(n).calc(process, matrix, coordinate);
            while (subResult.hasNext()) {
                Object value = subResult.next();
                if (value != null && value instanceof Number) {
                    Number d = (Number) value;
                    result += d.doubleValue();
                    valueFound = true;
                }
            }
        }
        if (valueFound) {
            List<Double> resultList = new ArrayList<Double>();
            resultList.add(new Double(result));
            return resultList.iterator();
        } else
            return new NullIterator<Double>();
    }

    @SuppressWarnings("unchecked")
    private Iterator<String> addString(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Concatenates the toString of every non-null value in parameter order, so "a", null, 3
        // give "a3". If every value is null, a NullIterator is returned.
        String result = null;
        for (int n = 0; n < countParameters(); n++) {
            Iterator<?> subResult = getParameter(n).calc(process, matrix, coordinate);
            while (subResult.hasNext()) {
                Object value = subResult.next();
                if (value != null) {
                    if (result == null)
                        result = value.toString();
                    else
                        result += value.toString();
                }
            }
        }
        if (result == null)
            return new NullIterator<String>();
        List<String> resultList = new ArrayList<String>();
        resultList.add(result);
        return resultList.iterator();
    }

    private Iterator<Key> addKeys(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Key results come from JoinFunction's JoinIterator over all the parameters.
        return new JoinFunction.JoinIterator<Key>(process, matrix, coordinate, getParameters());
    }

    @Override
    public Expression optimize(IOlapProcess process) throws IOlapException {
        // Equal parameters are merged first. With no parameters the loop is skipped, allNumbers
        // stays true, and an empty SUM is built.
        joinEqualParameters(process);
        boolean allNumbers = true;
        for (int n = 0; n < countParameters(); n++) {
            ExpressionType t = getParameter(n).getReturnType();
            if (!t.isSubTypeOf(Expression.TYPE_NUMBER)) {
                allNumbers = false;
                break;
            }
        }
        if (allNumbers) {
            SumFunction sum = new SumFunction(getModel(), new SumSignature());
            for (int n = 0; n < countParameters(); n++) {
                sum.addParameter(getParameter(n));
            }
            return sum.optimize(process);
        } else {
            return super.optimize(process);
        }
    }

    /**
     * Constant exactly when every parameter is constant.
     */
    @Override
    public boolean isConstant() {
        return allParametersAreConstant();
    }
}
