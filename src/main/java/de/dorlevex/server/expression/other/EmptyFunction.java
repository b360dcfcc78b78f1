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

/**
 * Yields no element at all, where NULL yields one null. Like NULL it fits every type. It is not
 * folded, so its text stays "EMPTY()" (a folded empty constant would print as nothing).
 */
public class EmptyFunction extends FunctionImpl {

	public EmptyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return createEmptyResult();
	}

	public ExpressionType calcReturnType() {
		return TYPE_ALL;
	}

	public boolean isConstant() {
		return false;
	}
}
