/*
 * Evaluates a key-typed expression over a model, under a filter and parameters taken from a query
 * string. It returns up to maxSize keys as KeyInfo records. Each record's text comes from an
 * optional string expression evaluated per key, or else from the key's caption. The matrix is
 * created after the blank-expression check and committed in finally once the keys are collected.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.KeyInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalcKeysImpl extends BasicWorkerWithModelLock {

    private String processId;
    private String expression;
    private String textExpression;
    /**
     * Upper bound on returned entries. Null keys count toward it, and zero or less yields an empty
     * array.
     */
    private int maxSize;
    private KeyInfo[] result;
    private String queryString;

    public CalcKeysImpl(String processId, String modelName, String filter, String expression, String textExpression,
            int maxSize) {
        super("CalcKeys", modelName);
        this.processId = processId;
        this.expression = expression;
        this.textExpression = textExpression;
        this.maxSize = maxSize;
        this.queryString = filter;
    }

    protected void performWithLock(IOlapProcess process, Model model, Cube cube) throws Throwable {

        // A null or whitespace-only expression returns an empty array without building a matrix.
        if (expression == null || expression.trim().length() == 0) {
            result = new KeyInfo[0];
            return;
        }

        Matrix matrix = MatrixFactory.createMatrix(model, cube, process);
        try {
            ParameterHelper parameterHelper = new ParameterHelper(matrix);
            Filter filter = parameterHelper.parseFilter(process, queryString, true);
            QueryParameter[] parameters = parameterHelper.parseParameters(queryString);

            matrix.setParameters(parameters);

            Expression keyExpression = model.parseSecureExpression(process, expression, Expression.TYPE_KEY,
                    "Expression of type 'key' expected");
            // The key expression's coordinates are registered before calc runs, so the matrix
            // knows what the expression will need.
            matrix.addToDoCoordinates(process, keyExpression, filter);

            // This local shadows the field of the same name. From here on, textExpression means
            // the parsed expression, which the loop tests for null.
            Expression textExpression = model.parseSecureExpression(process, this.textExpression, Expression.TYPE_STRING,
                    "Expression of type 'String' expected");

            process.setProgress(10);

            {
                List<KeyInfo> resultList = new ArrayList<KeyInfo>();
                int size = 0;

                Iterator<?> keys = keyExpression.calc(process, matrix, filter);
                process.setProgress(50);

                // Stops at maxSize even when more keys remain. With maxSize 3 and five keys, only
                // the first three are returned.
                while (size < maxSize && keys.hasNext()) {
                    Key key = (Key)keys.next();
                    // A null key stays in the result as a null entry, keeping later entries in
                    // their positions.
                    if (key == null) {
                        resultList.add(null);
                        size++;
                        continue;
                    }
                    KeyInfo value = new KeyInfo();
                    resultList.add(value);

                    size++;

                    value.id = key.getId();
                    value.defaultText = key.getCaption();
                    value.level = key.getLevel();

                    value.visible = key.isVisible();

                    Dimension dimension = key.getDimension();
                    value.dimension = dimension.getName();

                    Key parent = key.getParent();
                    if (parent != null) {
                        value.parentid = parent.getId();
                    }

                    if (textExpression != null) {
                        // Each key gets its own filter, built from the query filter plus that key.
                        // Its coordinates are registered before the text is evaluated under it.
                        Filter keyFilter = new Filter(filter, key);
                        matrix.addToDoCoordinates(process, textExpression, keyFilter);
                        value.text = ExpressionHelper.evalString(process, textExpression, matrix, keyFilter);
                    }
                    else {
                        value.text = value.defaultText;
                    }
                }
                result = resultList.toArray(new KeyInfo[0]);
            }
            process.setProgress(100);
        }
        finally {
            matrix.commit();
        }
    }

    public KeyInfo[] getResult() {
        return result;
    }

    @Override
    public String getCustomProcessId() {
        return processId;
    }

}
