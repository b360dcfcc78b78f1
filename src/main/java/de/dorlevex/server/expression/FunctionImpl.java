/*
 * Base for function-call expressions: a signature plus an ordered parameter list, with a count of
 * all parameters and a count of those the user gave. Cube-access checks, source-coordinate
 * collection and toString all walk that list. optimize rewrites the call bottom-up: it optimizes
 * each parameter in place, then folds the whole call into a constant when possible. The typed
 * getters evaluate one parameter and require exactly one non-null number.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class FunctionImpl extends ExpressionImpl implements Function {

	private Signature _signature = null;

	private List<Expression> parameters = new ArrayList<Expression>();
	
	private int parameterCount;

	/**
	 * Counts only parameters not flagged as defaults. toString prints the first this many entries,
	 * so defaults must be added after the user's parameters to stay out of the text.
	 */
	private int userParameterCount;

	public FunctionImpl(Model model, Signature signature) {
		super(model);
		_signature = signature;
	}

	public String getName() {
		return _signature.getName();
	}

	public Signature getSignature() {
		return _signature;
	}

	public void addParameter(Expression parameter) {
		addParameter(parameter, false);
	}

	/**
	 * A new parameter can change the result type, so the cached return type is dropped.
	 */
	public void addParameter(Expression parameter, boolean isDefault) {
		parameters.add(parameter);
		parameterCount++;
		if (!isDefault) {
			userParameterCount++;
		}
		clearReturnType();
	}
	
	public List<Expression> getParameters(){
		return parameters;
	}

	public Expression getParameter(int n) {
		return parameters.get(n);
	}

	public void setParameter(int n, Expression parameter) {
		parameters.set(n, parameter);
	}

	/**
	 * Resets both counts to the new size, so every parameter, defaults included, then counts as
	 * user-given.
	 */
	public void setParameters(Collection<Expression> p) {
		parameters.clear();
		parameters.addAll(p);
		parameterCount = p.size();
		userParameterCount = parameterCount;
	}

	public int countParameters() {
		return parameterCount;
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		if (countParameters() == 0) {
			return new EmptyIterator<Filter>();
		}
		if (countParameters() == 1) {
			Expression expression = getParameter(0);
			if (!expression.isAccessingCube(process, matrix, filter)) {
				return new EmptyIterator<Filter>();
			}
			return expression.getSourceCoordinates(process, matrix, filter);
		}
		List<Iterator<Filter>> iterators = new ArrayList<Iterator<Filter>>();
		for (Expression expression : parameters) {
			if (expression.isAccessingCube(process, matrix, filter)) {
				iterators.add(expression.getSourceCoordinates(process, matrix, filter));
			}
		}
		return new MultipleIterator<Filter>(iterators);
	}

	@SuppressWarnings("unchecked")
	protected Iterator<Filter> getPermutatedSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		boolean cubeAccess = false;
		for (int n = 1; n < countParameters(); n++) {
			cubeAccess |= getParameter(n).isAccessingCube(process, matrix, filter);
		}
		if (!cubeAccess) {
			if (getParameter(0).isAccessingCube(process, matrix, filter)) {
				return getParameter(0).getSourceCoordinates(process, matrix, filter);
			}
			return new EmptyIterator<Filter>();
		}
		// When parameter 0 reads the cube, it is queued on the matrix and the matrix is processed
		// before calc below reads its keys.
		if (getParameter(0).isAccessingCube(process, matrix, filter)) {
			matrix.addToDoCoordinates(process, getParameter(0), filter);
			matrix.process();
		}
		Iterator<Key> i = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
		Filter _filter = filter.getCopy();
		_filter.addKeys(i);
		List<Filter> result = new ArrayList<Filter>();
		Expression iteratedExpression = getParameter(1);
		if (iteratedExpression.isAccessingCube(process, matrix, filter)) {
			Iterator<Filter> f = iteratedExpression.getSourceCoordinates(process, matrix, _filter);
			while (f.hasNext()) {
				result.add(f.next());
			}
		}
		for (int n = 2; n < countParameters(); n++) {
			if (getParameter(n).isAccessingCube(process, matrix, filter)) {
				Iterator<Filter> f = getParameter(n).getSourceCoordinates(process, matrix, filter);
				while (f.hasNext()) {
					result.add(f.next());
				}
			}
		}
		return result.iterator();
	}

	/**
	 * Example: a signature named SUM with user parameters a and b prints "SUM( a, b )"; with no
	 * user parameters it prints "SUM()".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(_signature.getName());
		buffer.append("(");
		for (int n = 0; n < userParameterCount; n++) {
			if (n > 0) {
				buffer.append(",");
			}
			buffer.append(" ");
			buffer.append(parameters.get(n).toString());
		}
		if (userParameterCount > 0) {
			buffer.append(" ");
		}
		buffer.append(")");
		return buffer.toString();
	}

	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		for (int n = 0; n < countParameters(); n++) {
			if (getParameter(n).isAccessingCube(process, matrix, filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws when the parameter yields no value, a null first value, or more than one value, and a
	 * non-Number value fails the cast. intValue truncates, so 2.7 gives 2.
	 */
	public int getInt(IOlapProcess process, int parameter, String name, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> i = getParameter(parameter).calc(process, matrix, filter);
		if (!i.hasNext()) {
			throw new IOlapException("Invalid parameter '" + name + "' (missing value)");
		}
		Number n = (Number) i.next();
		if (n == null) {
			throw new IOlapException("Invalid parameter '" + name + "' (missing value)");
		}
		if (i.hasNext()) {
			throw new IOlapException("Invalid parameter '" + name + "' (ambiguous value)");
		}
		return n.intValue();
	}

	public double getDouble(IOlapProcess process, int parameter, String name, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> i = getParameter(parameter).calc(process, matrix, filter);
		if (!i.hasNext()) {
			throw new IOlapException("Invalid parameter '" + name + "' (missing value)");
		}
		Number n = (Number) i.next();
		if (n == null) {
			throw new IOlapException("Invalid parameter '" + name + "' (missing value)");
		}
		if (i.hasNext()) {
			throw new IOlapException("Invalid parameter '" + name + "' (ambiguous value)");
		}
		return n.doubleValue();
	}

	public boolean allParametersAreConstant() {
		for (int n = 0; n < countParameters(); n++) {
			if (!getParameter(n).isConstant()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each nested call checks for interruption, optimizes its parameters in place, then tries to
	 * fold itself.
	 */
	public Expression optimize(IOlapProcess process) throws IOlapException {
		process.checkInterrupt();
		for (int n = 0; n < countParameters(); n++) {
			setParameter(n, getParameter(n).optimize(process));
		}
		return convertIntoConstant(process);
	}

	/**
	 * Only constant calls are folded. They are evaluated once on an empty filter and a new matrix,
	 * and the values become a ConstValueExpression that keeps this call's return type and secure
	 * flag. Any failure is logged and the call itself is kept.
	 */
	public Expression convertIntoConstant(IOlapProcess process) {
		try {
			if (!isConstant()) {
				return this;
			}
			Filter filter = new Filter(getModel());
			Matrix matrix = MatrixFactory.createMatrix(getModel(), process);
			List<?> values = ExpressionImpl.buildList(calc(process, matrix, filter), null);
			ConstValueExpression result = new ConstValueExpression(getModel(), values);
			result.setReturnType(getReturnType());
			result.setSecure(isSecure());
			return result;
		} catch (Throwable e) {
			Log.error(e);
			return this;
		}
	}

	/**
	 * Flattens nested calls of this class or a subclass depth-first, keeping their order, because
	 * each nested call's parameters go to the front of the work list. Example: AND(a, AND(b, c),
	 * d) becomes AND(a, b, c, d).
	 */
	protected void joinEqualParameters(IOlapProcess process) throws IOlapException {
		List<Expression> parameters = new ArrayList<Expression>();
		List<Expression> toDoStack = new ArrayList<Expression>();
		toDoStack.addAll(getParameters());
		while (!toDoStack.isEmpty()) {
			process.checkInterrupt();
			Expression e = toDoStack.remove(0);
			if (getClass().isInstance(e)) {
				FunctionImpl f = (FunctionImpl) e;
				toDoStack.addAll(0,f.getParameters());
			} else {
				parameters.add(e);
			}
		}
		setParameters(parameters);
	}

	/**
	 * Matching uses equals, which for ExpressionImpl parameters compares toString text.
	 */
	public boolean contains(Expression e) {
		return parameters.contains(e);
	}
}
