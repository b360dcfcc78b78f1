/*
 * Runs an XML-described query on a model and returns the result as marshalled XML. It parses the
 * filter and parameters from the query string and sets them on a new matrix. It then resolves the
 * fast to-do list and fast calculation flags. A QueryProcessorImpl preprocesses and then processes
 * the matrix, with progress rising from 0 to 100. Each run that ends normally or with an
 * IOlapException is recorded in the EventLog with its duration, and the matrix is committed at the
 * end whenever one was created.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.ProgressController;
import de.dorlevex.queryprocessor.processors.QueryProcessorImpl;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.Arrays;

public class CalcQueryImpl extends BasicWorkerWithModelLock {

    private String model;
    private String queryXml;
    private String baseFolder;
    private String queryString;
    private String result;
    private String processId;
    private String queryName;

    public CalcQueryImpl(String processId, String model, String queryName, String queryXml, String baseFolder,
            String queryString) {
        // Passes null as the base-class model name, because getModelName is overridden to return
        // the model field instead.
        super(queryName, null);
        this.model = model;
        this.processId = processId;
        this.queryXml = queryXml;
        this.baseFolder = baseFolder;
        this.queryString = queryString;
        this.queryName = queryName;
    }

    @Override
    public String getModelName() throws Throwable {
        return model;
    }

    @Override
    public byte getServerity() {
        return Log.SERVERITY_DEBUG;
    }

    @Override
    public String getCustomProcessId() {
        return processId;
    }

    @Override
    protected void performWithLock(IOlapProcess process, Model model, Cube cube) throws Throwable {

        long start = System.currentTimeMillis();

        Matrix matrix = null;
        try {
            {
                // Without query XML, nothing runs and getResult stays null. The matrix is still
                // null here, so the finally block skips the commit.
                if (queryXml == null) {
                    return;
                }
                process.setProgress(0);
                matrix = MatrixFactory.createMatrix(model, cube, process);

                ParameterHelper parameterHelper = new ParameterHelper(matrix);

                Filter filter = parameterHelper.parseFilter(process, queryString, true);
                QueryParameter[] parameters = parameterHelper.parseParameters(queryString);

                Log.debug("QueryString = " + queryString);
                Log.debug("Filter = " + filter);
                Log.debug("Parameters = " + Arrays.toString(parameters));

                matrix.setParameters(parameters);

                matrix.setUserObject(new MatrixData());

                process.setProgress(5);

                QueryType query = XMLHelper.unmarshal(queryXml, QueryType.class);
                ProgressController progressController = new ProgressController();

                process.setProgress(10);

                // Each flag comes from the query's own expression, with the model's setting passed
                // as the last argument. The result is applied to the matrix before the processor
                // is built.
                boolean fastToDo = ExpressionHelper.evalSecureBoolean(process, query.getUseFastToDoList(),
                        "Error in Use Fast ToDo List", matrix, filter, model.isUseFastToDoList());
                matrix.setFastToDoList(fastToDo);
                boolean fastCalculation = ExpressionHelper.evalSecureBoolean(process, query.getUseFastCalculation(),
                        "Error in Use Fast Calculation", matrix, filter, model.isUseFastCalculation());
                matrix.setFastCalculation(fastCalculation);

                QueryProcessorImpl processor = new QueryProcessorImpl(process, baseFolder, model, filter, null, query,
                        progressController, null);
                // The processor reports preprocessing in the 20–50 range and processing in the
                // 50–90 range. The fixed calls around them fill 0–10, 50, 90 and 100.
                processor.setMinMaxProgress(20, 50);
                processor.preprocess(matrix);

                process.setProgress(50);
                processor.setMinMaxProgress(50, 90);
                ResultType queryResult = processor.process(matrix);
                process.setProgress(90);
                result = XMLHelper.marshalToString(queryResult);
                process.setProgress(100);

                long duration = System.currentTimeMillis() - start;
                // The duration is in milliseconds and is logged in seconds. For example, 1234 ms
                // prints "1.234s".
                Log.debug("Query calculated (" + duration / 1000d + "s)");
                EventLog.log(EventLog.EVENT_QUERY_EXECUTE, process.getSession(), model.getName(), queryName, null, duration);
            }
        }
        catch (IOlapException e) {
            EventLog.log(EventLog.EVENT_QUERY_EXECUTE, process.getSession(), model.getName(), queryName, null, System.currentTimeMillis()
                    - start, e);
            throw e;
        }
        finally {
            if (matrix != null) {
                matrix.commit();
            }
        }
    }

    public String getResult() {
        return result;
    }
}
