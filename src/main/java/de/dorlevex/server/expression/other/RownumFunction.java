/*
 * Evaluates a line count and a start line, narrows the matrix's lines to that window through
 * setLines, and returns the line dimension's key found under "0" as its only value. The line
 * dimension also supplies the return type.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Restricts the matrix to the given range of lines and returns the first key of the line dimension.
 */
public class RownumFunction extends FunctionImpl {

    public RownumFunction(Model model, Signature signature) {
        super(model, signature);
    }

    /**
     * Parameter 0 is the count and parameter 1 the start, matching the signature's defaults of
     * Long.MAX_VALUE lines from 0. If either evaluates to null, the matrix is left untouched and
     * the result is empty.
     */
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Long lineCount = ExpressionHelper.evalInt(process, getParameter(0), matrix, filter);
        Long startLine = ExpressionHelper.evalInt(process, getParameter(1), matrix, filter);
        if (lineCount == null || startLine == null) {
        	return createEmptyResult();
        }
        // Without a matrix the window is skipped but the key is still returned.
        if (matrix != null) {
            matrix.setLines(startLine, lineCount);
        }
        List<Key> result = new ArrayList<Key>();
        result.add(getModel().getLineDimension().findKey(process, "0"));
        return result.iterator();
    }

    public ExpressionType calcReturnType() {
        return getModel().getLineDimension().getExpressionType();
    }

    /**
     * Not constant, since each call changes the matrix.
     */
    public boolean isConstant() {
        return false;
    }
}
