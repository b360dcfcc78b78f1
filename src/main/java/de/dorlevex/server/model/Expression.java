/*
 * Declares an evaluable expression, bound to a Model, with a fixed tree of value types. calc
 * evaluates within a process against a Matrix, either over a Filter or at a single Coordinate, and
 * returns an iterator of results. getSourceCoordinates and getFixedFilter derive the filters an
 * evaluation reads, and isAccessingCube tells whether it touches cube data. optimize returns an
 * Expression for the process, and isConstant, hasType and setSecure describe or adjust it.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionTypeAll;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public interface Expression {
	public static final String TYPENAME_ANY         = "Any";
	public static final String TYPENAME_KEY         = "Key";
	public static final String TYPENAME_COORDINATE  = "Coordinate";
	public static final String TYPENAME_VALUE       = "Value";
	public static final String TYPENAME_BOOLEAN     = "Boolean";
	public static final String TYPENAME_STRING      = "String";
	public static final String TYPENAME_NUMBER      = "Number";
	public static final String TYPENAME_DOUBLE      = "Double";
	public static final String TYPENAME_INTEGER     = "Integer";
	public static final String TYPENAME_DATE        = "Date";
	public static final String TYPENAME_ALL         = "All";

	/**
	 * Any is the root type. Key, Coordinate and Value sit under Any; Boolean, String, Number and
	 * Date sit under Value; Double is under Number and Integer under Double. So Integer is a
	 * subtype of Number and of Value. Each supertype is declared above its children, because
	 * static fields initialize in textual order. Each constructor also registers its name for
	 * getTypeByName.
	 */
	public static final ExpressionType TYPE_ANY         = new ExpressionType(TYPENAME_ANY, null);
	public static final ExpressionType TYPE_KEY         = new ExpressionType(TYPENAME_KEY, TYPE_ANY);
	public static final ExpressionType TYPE_COORDINATE  = new ExpressionType(TYPENAME_COORDINATE, TYPE_ANY);
	public static final ExpressionType TYPE_VALUE       = new ExpressionType(TYPENAME_VALUE, TYPE_ANY);
	public static final ExpressionType TYPE_BOOLEAN     = new ExpressionType(TYPENAME_BOOLEAN, TYPE_VALUE);
	public static final ExpressionType TYPE_STRING      = new ExpressionType(TYPENAME_STRING, TYPE_VALUE);
	public static final ExpressionType TYPE_NUMBER      = new ExpressionType(TYPENAME_NUMBER, TYPE_VALUE);
	public static final ExpressionType TYPE_DOUBLE      = new ExpressionType(TYPENAME_DOUBLE, TYPE_NUMBER);
	public static final ExpressionType TYPE_INTEGER     = new ExpressionType(TYPENAME_INTEGER, TYPE_DOUBLE);
	public static final ExpressionType TYPE_DATE        = new ExpressionType(TYPENAME_DATE, TYPE_VALUE);
	public static final ExpressionType TYPE_ALL         = new ExpressionTypeAll(TYPENAME_ALL);
	/**
	 * Object code that stands for an error result.
	 */
	public static final String OBJECT_ERROR = "ERR";
	
	public Model getModel();
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException;
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Coordinate coordinate) throws IOlapException;
	public ExpressionType getReturnType();
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter currentFilter) throws IOlapException;
	public Filter getFixedFilter(IOlapProcess process, Model model) throws IOlapException;
	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException;
	public boolean hasType(ExpressionType type);
	public void setSecure(boolean secure);
	public boolean isConstant();
	public Expression optimize(IOlapProcess process) throws IOlapException;
}
