package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

/**
 * Evaluates parameter 0, logs its text, the filter and the values at debug level, and returns the
 * values unchanged. It is never folded into a constant, so the log line is written on every call.
 */
public class DebugFunction extends FunctionImpl {

	public DebugFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Object> values = ExpressionImpl.buildList(getParameter(0).calc(process, matrix, filter), null);
		Log.debug("DEBUG " + getParameter(0) + " at " + filter + ": " + values);
		return values.iterator();
	}

	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	public boolean isConstant() {
		return false;
	}
}
