/*
 * Matcher that carries an expression, can list the source filters it reads for a target filter,
 * and computes values for that filter.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public interface Formula extends Matcher {

	Expression getExpression();

	Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter targetFilter) throws IOlapException;

	Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter targetFilter) throws IOlapException;

}
