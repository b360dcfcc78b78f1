/*
 * Presents a fixed collection as a set of tuples: each calc walks the collection anew and turns
 * every element into a Position. Positions pass through, and a Member becomes a one-member
 * Position. A Key is first wrapped in a SingleMember. Any other element, null included, throws a
 * RuntimeException when it is reached.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Collection;
import java.util.Iterator;

public class Object2TupleExpression implements Expression {
    public static class Object2TupleIterator implements Iterator<Object> {
        private Iterator<?> iterator;
        
        public Object2TupleIterator(Iterator<?> iterator) {
            this.iterator = iterator;
        }
        
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Position next() {
            Object o = iterator.next();
            
            if (o instanceof Position) {
                return (Position)o;
            } else if (o instanceof Member) {
                return new Position((Member)o);
            } else if (o instanceof Key) {
                Key key = (Key)o;
                return new Position(new SingleMember(key));
            }
            
            throw new RuntimeException("Invalid member " + o);
        }

        @Override
        public void remove() {
            // do nothing
        }
        
    }
    
    /**
     * Held by reference, not copied, so later changes to the collection show up in the next calc.
     */
    private Collection<?> objects;

    public Object2TupleExpression(Collection<?> c) {
        objects = c;
    }
    
    @Override
    public int getReturnType() {
        return TYPE_SET;
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) {
        return new Object2TupleIterator(objects.iterator());
    }
}
