package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

/**
 * Key functions compute their keys in calcKeys. calc hands them through makeSecure, so a secure
 * expression yields only keys the user may read. Key functions read the filter, the cube or the
 * clock, so they are never folded into constants.
 */
public abstract class BasicKeyFunction extends FunctionImpl {

	public BasicKeyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public abstract Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException;

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return makeSecure(process, matrix, filter, calcKeys(process, matrix, filter));
	}

	public boolean isConstant() {
		return false;
	}

}
