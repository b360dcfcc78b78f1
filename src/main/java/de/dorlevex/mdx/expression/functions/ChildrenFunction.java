/*
 * Expands a set into the children of its members. ChildrenExpression evaluates the source set and
 * wraps it in ChildrenIterator. That iterator takes the first member of each Position, asks its
 * key for a children iterator and hands the children out one at a time. The result is lazy, so the
 * source is read only as far as the caller iterates.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.olap4j.OlapException;

/**
 * 
 * Returns the children of a member.
 *
 */
public class ChildrenFunction extends BasicMdxFunction {
    static class ChildrenIterator implements Iterator<Object> {
        private Iterator<?> source;
        private Iterator<Key> children;
        
        public ChildrenIterator(Iterator<?> source) {
            this.source = source;
        }
        
        @Override
        public boolean hasNext() {
            // findNext moves on to the next source Position that has children, so members without
            // children are skipped and one hasNext call may consume several source elements.
            if (!findNext()) {
                return false;
            }
            
            if (children == null) {
                return false;
            }
            
            if (children.hasNext()) {
                return true;
            }
            
            return false;

        }

        @Override
        public Object next() {
            if (!findNext()) {
                // Called past the end, this throws NoSuchElementException rather than returning
                // null.
                throw new NoSuchElementException();
            }
            
            // Each child becomes a one-member position, like the other set elements.
            return new Position(new SingleMember(children.next()));
        }
        
        private boolean findNext() {
            try {
                // Loops until the current children iterator has an element; a fresh iterator with
                // no children makes the loop pull the next Position. E.g. source (a),(b),(c) where
                // b has no children gives a's children, then c's.
                while ((children == null) || !children.hasNext()) {
                    if (!source.hasNext()) {
                        return false;
                    }
                    
                    Object o = source.next();
                    
                    Position pos =  (Position)o;
                    
                    Member member = pos.get(0);
                    
                    Key key = member.getKey();
                    
                    // Only the first member's key is used. A member without a key, a non-Position
                    // element or any failure while fetching children comes out as a
                    // RuntimeException from the catch below.
                    children = key.getChildrenIterator(null);
                }
                
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public void remove() {
            
        }
        
    }
    
    private static class ChildrenExpression implements Expression {
        Expression source;
        
        public ChildrenExpression (Expression source) {
            this.source = source;
        }
        
        @Override
        public int getReturnType() {
            return TYPE_SET;
        }
        
        @Override
        public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
            return new ChildrenIterator(source.calc(process, matrix, filter));
        }
    }

    private Argument[] ARGUMENTS = new Argument[] {
            new Argument(Expression.TYPE_SET, false),
    };
    
    @Override
    public String getName() {
        return "Children";
    }

    @Override
    public Argument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    public Expression parse(List<Expression> args) throws OlapException {
        return new ChildrenExpression(args.get(0));
    }
}
