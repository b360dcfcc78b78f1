/*
 * Base for query processors run by a ProcessExecutor. It holds the model, the filter and a shared
 * ProgressController, and maps its own 0–100 progress into a sub-range of the process's overall
 * progress. Subclasses report each finished unit through addStep, which turns the controller's
 * step count into a percentage and passes it through setProgress. The static helpers parse a
 * key-typed expression, register its coordinates on the matrix and then evaluate it, either to
 * narrow a filter or to yield the keys to iterate.
 */
package de.dorlevex.queryprocessor.processors;

import de.dorlevex.queryprocessor.ProgressController;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.impl.DummyKey;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasicProcessor extends ProcessExecutor {

    /**
     * Sole element returned by evalIteration when no iteration expression is given, so callers
     * loop exactly once.
     */
    protected static final Key DUMMY_ITERATOR = new DummyKey("DUMMY_ITERATOR");
    protected Model model;
    protected Filter filter;
    protected ProgressController progressController;
    private int minProgress = 0;
    private int maxProgress = 100;
    
    public BasicProcessor(IOlapProcess process, Model model, Filter filter, ProgressController progressController) {
        super(process);
        this.model = model;
        this.filter = filter;
        this.progressController = progressController;
    }
    
    public void setMinMaxProgress(int min, int max) {
        minProgress = min;
        maxProgress = max;
    }
    
    @Override
    protected void setProgress(int progress) {
        // Linear map from 0–100 onto minProgress–maxProgress. For example, progress 50 with range
        // 20–60 gives 50/100*40+20 = 40, while the defaults 0–100 leave it unchanged.
        double scaled = (double) progress / 100.0 * (double) (maxProgress - minProgress) + (double) minProgress;
        getProcess().setProgress((int) scaled);
    }
            
    public static void extendFilterFromExpression(IOlapProcess process, Matrix matrix, Filter filter, String expressionText) throws IOlapException {
        if (expressionText != null) {
            Expression expression = matrix.getModel().parseSecureExpression(process, 
                    expressionText, Expression.TYPE_KEY, 
                    "expression of type 'key' expected in filter-attribute");
            extendFilterFromExpression(process, matrix, filter, expression);
        }
    }
    
    public static void extendFilterFromExpression(IOlapProcess process, Matrix matrix, Filter filter, Expression expression) throws IOlapException {        
        if (expression != null) {
            // Coordinates are registered before calc runs. The evaluation receives a copy of the
            // filter, and only its resulting keys are then written into the original.
            matrix.addToDoCoordinates(process, expression, filter);
            @SuppressWarnings("unchecked")
            Iterator<Key> keys = (Iterator<Key>) expression.calc(process, matrix, filter.getCopy());
            filter.setKeys(process, keys);
        }
    }

    protected ProgressController getProgressController() {
        return progressController;
    }
    
	protected Iterator<Key> evalIteration(Matrix matrix, Filter filter, String expression) throws IOlapException {
        Iterator<Key> iteration = null;
        if (expression != null) {
            Expression iterationExpression = model.parseSecureExpression(getProcess(), 
                    expression, Expression.TYPE_KEY, "Expression of type 'key' expected in iteration-attribute");
            if (iterationExpression != null) {
                // Unlike extendFilterFromExpression, the filter itself is passed to calc, not a
                // copy. A null parse result leaves the method returning null.
                matrix.addToDoCoordinates(getProcess(), iterationExpression, filter);
                iteration = (Iterator<Key>) iterationExpression.calc(getProcess(), matrix, filter);
            }
        } else {
            List<Key> result = new ArrayList<Key>();
            result.add(DUMMY_ITERATOR);
            iteration = result.iterator();
        }
        return iteration;
	}

	/**
     * Preprocess.
     * @throws IOlapException 
     */
    public abstract void preprocess(Matrix matrix) throws IOlapException;
    
    /**
     * Check, how many steps to be processed.
     */
    public abstract int countSteps(boolean recursive);
    
    protected void addStep() {
        progressController.steps++;
        // Fraction of steps done, e.g. 3 of 12 gives 0.25, which is passed on as 25 and then
        // scaled by setProgress.
        double progress = ((double) progressController.steps) / progressController.totalSteps;
        setProgress((int) (progress * 100.0));
    }
    
}
