/*
 * Looks up a named query parameter in the matrix at evaluation time and yields that parameter's
 * string values. It has no source coordinates, is not constant, and prints as the name after a
 * dollar sign.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * For parts of queries that were substituted by values only when the query was
 * executed.
 * 
 */
public class ParameterExpression extends ExpressionImpl {

	private String _name = null;

	public ParameterExpression(Model model, String name) {
		super(model);
		_name = name;
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	/**
	 * Without a matrix, or when no parameter name matches, the result is createEmptyResult; when
	 * several parameters share the name, the first one wins. Values are copied into a fresh list
	 * before iterating.
	 */
	public Iterator<?> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) {
		if (matrix == null)
			return createEmptyResult();
		QueryParameter[] parameters = matrix.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i].getName().equals(_name)) {
				List<String> result = new ArrayList<String>();
				for (String value : parameters[i].getValues()) {
					result.add(value);
				}
				return result.iterator();
			}
		}
		return createEmptyResult();
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) {
		return new EmptyIterator<Filter>();
	}

	@Override
	public String toString() {
		return "$" + _name;
	}

	public boolean isConstant() {
		return false;
	}

}
