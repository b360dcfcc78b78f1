/*
 * Looks up one cell value per tuple. calc evaluates the wrapped member expression and returns a
 * lazy iterator. For each Position that expression yields, the iterator fills the members' keys
 * into the filter's first coordinate and reads the matrix at that point. Results come out in the
 * same order and number as the positions, with null where the matrix holds no value.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

import org.olap4j.OlapException;

public class FactExpression implements Expression {
    private class FactIterator implements Iterator<Object> {
        private Matrix matrix;
        private Filter filter;
        private Iterator<?> positions;
        
        public FactIterator (Matrix matrix, Filter filter, Iterator<?> positions) {
            this.matrix = matrix;
            this.filter = filter;
            this.positions = positions;
        }
        
        @Override
        public boolean hasNext() {
            return positions.hasNext();
        }
        
        @Override
        public Object next() {
            try {
                // Starts from the first coordinate of the incoming filter, so dimensions not named
                // by the position keep the filter's keys. Each call asks the filter for a fresh
                // iterator.
                Coordinate coordinate = filter.iterator().next();
                Position pos = (Position)positions.next();
                
                for (Member member : pos) {
                    coordinate.set(member.getKey());
                }

                Filter valueFilter = new Filter(matrix.getModel(), coordinate);
                Iterator<?> i = matrix.getValue(valueFilter, false);
                
                // An empty lookup yields null instead of ending the iteration, so results stay
                // aligned with the positions.
                if (!i.hasNext()) {
                    // no value
                    return null;
                }

                return i.next();
            } catch (IOlapException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public void remove() {
            
        }
    }
    
    private Expression memberExpression;
    
    public FactExpression(Expression memberExpression) {
        this.memberExpression = memberExpression;
    }

    @Override
    public int getReturnType() {
        return TYPE_NUMERIC;
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
        return new FactIterator(matrix, filter, memberExpression.calc(process, matrix, filter));
    }

}
