/*
 * Evaluates a list of expressions of any type against a model under a filter and parameters from a
 * query string. It returns, per expression, up to maxSize values converted to strings. All
 * expressions are parsed and their coordinates registered first. Each is then calculated in turn
 * on the same matrix, which is committed in finally.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ValueResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalcValuesImpl extends BasicWorkerWithModelLock {

    private String processId;
    private String[] expressions;
    private int maxSize;
    private ValueResult[] result;
    private String queryString;

    public CalcValuesImpl(String processId, String modelName, String filter, String expressions[], int maxSize) {
        super("CalcValues", modelName);
        this.processId = processId;
        this.expressions = expressions;
        this.maxSize = maxSize;
        this.queryString = filter;
    }

    protected void performWithLock(IOlapProcess process, Model model, Cube cube) throws Throwable {

        int maxSize = this.maxSize;

        // Integer.MIN_VALUE acts as a request for the model default. With a max selector size of
        // 500, the limit becomes 1000.
        if (maxSize == Integer.MIN_VALUE) {
            maxSize = model.getMaxSelectorSize() * 2;
        }

        // A null array yields an empty result. This check comes after maxSize is resolved but
        // before any matrix is created.
        if (expressions == null) {
            result = new ValueResult[0];
            return;
        }

        Matrix matrix = MatrixFactory.createMatrix(model, cube, process);
        try {
            ParameterHelper parameterHelper = new ParameterHelper(matrix);
            Filter filter = parameterHelper.parseFilter(process, queryString, true);
            QueryParameter[] parameters = parameterHelper.parseParameters(queryString);

            matrix.setParameters(parameters);

            Expression keyExpressions[] = new Expression[expressions.length];

            for (int n = 0; n < expressions.length; n++) {
                keyExpressions[n] = model.parseSecureExpression(process, expressions[n], Expression.TYPE_ANY,
                        "Expression of type 'Any' expected");
                // Coordinates are registered only for non-null source texts, and null entries keep
                // their slot in the result.
                if (expressions[n] != null) {
                    matrix.addToDoCoordinates(process, keyExpressions[n], filter);
                }
            }
            process.setProgress(33);

            // The result has one slot per input expression. A slot stays null wherever the parsed
            // expression is null.
            result = new ValueResult[expressions.length];

            for (int n = 0; n < keyExpressions.length; n++) {
                if (keyExpressions[n] != null) {
                    List<String> resultList = new ArrayList<String>();
                    int size = 0;

                    Iterator<?> values = keyExpressions[n].calc(process, matrix, filter);
                    // This is set once per calculated expression, so it stays at 66 until all are
                    // done.
                    process.setProgress(66);

                    while (size < maxSize && values.hasNext()) {
                        Object value = values.next();
                        // Null values are kept as null strings. Others use toString, so a number 3
                        // becomes "3".
                        if (value != null) {
                            resultList.add(value.toString());
                        }
                        else {
                            resultList.add(null);
                        }
                        size++;
                    }
                    result[n] = new ValueResult(resultList.toArray(new String[0]));
                }
            }
            process.setProgress(100);
        }
        finally {
            matrix.commit();
        }
    }

    public ValueResult[] getResult() {
        return result;
    }

    @Override
    public String getCustomProcessId() {
        return processId;
    }
}
