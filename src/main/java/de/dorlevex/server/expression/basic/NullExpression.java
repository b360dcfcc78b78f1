/*
 * Evaluates to whatever createNullResult produces, with TYPE_ALL as its type, no source
 * coordinates and the text NULL. It reports itself constant, as calc ignores the process, matrix
 * and filter.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

/**
 * Expression that returns something like null, depending on return type.
 * 
 */
public class NullExpression extends ExpressionImpl {

	public NullExpression(Model model) {
		super(model);
	}

	public ExpressionType calcReturnType() {
		return TYPE_ALL;
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) {
		return createNullResult();
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) {
		return new EmptyIterator<Filter>();
	}

	@Override
	public String toString() {
		return "NULL";
	}

	public boolean isConstant() {
		return true;
	}

}
