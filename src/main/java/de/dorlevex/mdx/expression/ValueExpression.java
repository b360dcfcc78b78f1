/*
 * Extends Expression with the keys a value reads from and a direct calculation at one matrix
 * coordinate.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Key;

import java.util.Collection;

public interface ValueExpression extends Expression {
    Collection<Key> getSourceKeys();
    
    Object calc(Matrix matrix, Coordinate coordinate) throws IOlapException;
}
