/*
 * Evaluates a string expression and stores its first value as the matrix attribute MESSAGE,
 * returning an empty result, so it acts only through that side effect.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class MessageFunction extends FunctionImpl {

	public MessageFunction(Model model, Signature signature) {
		super(model, signature);
	}

	/**
	 * Only the first value is used; an empty or null first value leaves the matrix unchanged. The
	 * matrix is dereferenced only when a message is present, so it must be non-null then.
	 */
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Iterator<String> subResult = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
        if (subResult.hasNext()) {
        	String message = subResult.next();
        	if (message != null) {
        		matrix.setAttribute("MESSAGE", message);
        	}
        }
        return createEmptyResult();
    }

	public ExpressionType calcReturnType() {
		return TYPE_ALL;
	}

    /**
     * Never constant, because each evaluation writes to the matrix.
     */
    public boolean isConstant() {
        return false;
    }
}
