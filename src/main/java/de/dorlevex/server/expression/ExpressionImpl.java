/*
 * Base for expression nodes. It holds the model, a return type computed lazily and cached, and a
 * secure flag; when the flag is set, results pass through AccessIterator's grant filtering.
 * Subclasses supply calcReturnType and calc, and the coordinate overload of calc wraps the
 * coordinate in a Filter and delegates. The defaults report no cube access, return an empty fixed
 * filter and skip optimization. A static counter tracks instances.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentList;
import de.dorlevex.server.util.SingleValueIterator;
import de.dorlevex.util.collection.EmptyIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ExpressionImpl implements Expression {

	/**
	 * Incremented on each construction and decremented in finalize, so it counts instances the
	 * garbage collector has not yet finalized.
	 */
	private static long _instanceCount = 0;

	private ExpressionType returnType = null;

	private Model _model;

	private boolean _isSecure;

	public ExpressionImpl(Model model) {
		_model = model;
		_instanceCount++;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		_instanceCount--;
	}

	public static long getInstanceCount() {
		return _instanceCount;
	}

	public Model getModel() {
		return _model;
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Coordinate coordinate) throws IOlapException {
		return calc(process, matrix, new Filter(getModel(), coordinate));
	}

	public Filter getFixedFilter(IOlapProcess process, Model model) throws IOlapException {
		return new Filter(model);
	}

	public static Iterator<Object> createNullResult() {
		return new NullIterator<Object>();
	}

	protected Iterator<Object> createEmptyResult() {
		return new EmptyIterator<Object>();
	}

	protected Iterator<Object> createErrorResult() {
		return new SingleValueIterator<Object>("ERR");
	}

	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return false;
	}

	/**
	 * Computed on the first call only. Subclasses whose inputs change must call clearReturnType so
	 * that the next call recomputes it.
	 */
	public final ExpressionType getReturnType() {
		if (returnType == null) {
			returnType = calcReturnType();
		}
		return returnType;
	}

	protected void clearReturnType() {
		returnType = null;
	}

	protected abstract ExpressionType calcReturnType();

	/**
	 * A null return type is logged and treated as matching no type.
	 */
	public boolean hasType(ExpressionType type) {
		ExpressionType returnType = getReturnType();
		if (returnType == null) {
			Log.warn("Return-Type for " + this + " (" + this.getClass() + ") was NULL");
			return false;
		}
		return returnType.isSubTypeOf(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> buildList(Iterator<?> i, Matrix matrix) {
		List<T> result = null;
		if (matrix != null) {
			result = new AutoPersisitentList<T>(matrix);
		} else {
			result = new ArrayList<T>();
		}
		if (i != null) {
			while (i.hasNext()) {
				result.add((T) i.next());
			}
			return result;
		}
		return result;
	}

	public Expression optimize(IOlapProcess process) throws IOlapException {
		return this;
	}

	/**
	 * Two expressions are equal when their toString texts match, so the text form decides equality
	 * in list lookups such as contains.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		return toString().equals(obj.toString());
	}

	public void setSecure(boolean secure) {
		_isSecure = secure;
	}

	public boolean isSecure() {
		return _isSecure;
	}

	/**
	 * Secure expressions check access in read mode only, because write is passed as false.
	 */
	protected <T> Iterator<T> makeSecure(IOlapProcess process, Matrix matrix, Filter filter, Iterator<T> iterator) throws IOlapException {
		if (_isSecure) {
			return new AccessIterator<T>(process, matrix, filter, false, iterator);
		}
		return iterator;
	}
}
