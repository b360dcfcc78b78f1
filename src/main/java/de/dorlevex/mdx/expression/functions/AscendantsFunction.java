/*
 * Walks upward from each element of a set. AscendantsIterator takes the first member of every
 * Position the source yields and emits it, then each parent in turn until getParent returns null,
 * then moves on to the next Position. It looks one element ahead, so it reads the source at
 * construction and after each next.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

/**
 * Returns each member of the specified set followed by its ancestors.
 *
 */
public class AscendantsFunction extends BasicMdxFunction {
    private static class AscendantsIterator implements Iterator<Object> {
        private Iterator<?> source;
        private Member member;
        
        public AscendantsIterator(Iterator<?> source) {
            this.source = source;
            // Primes the look-ahead so hasNext can answer without touching the source.
            findNext();
        }
        
        @Override
        public boolean hasNext() {
            if (member != null) {
                return true;
            }
            
            return false;
        }

        @Override
        public Object next() {
            // Returns the member already found and advances; after the end it returns null instead
            // of throwing.
            Object next = member;
            
            findNext();
            
            return next;
        }
        
        public void findNext() {
            try {
                if (member != null) {
                    // E.g. if a's parent is b and b's parent is c, the iterator yields a, then b,
                    // then c. After c, getParent gives null, so the loop pulls the next Position.
                    member = member.getParent();
                }
                
                while ((member == null) && source.hasNext()) {
                    // Every source element must be a Position, or the cast throws. A Position
                    // whose first member is null is skipped.
                    Position pos = (Position)source.next();
                    member = pos.get(0);
                }
            } catch (IOlapException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public void remove() {
            
        }
        
    }
    
    private static class AscendantsExpression implements Expression {
        Expression source;
        
        public AscendantsExpression (Expression source) {
            this.source = source;
        }
        
        @Override
        public int getReturnType() {
            return TYPE_SET;
        }

        @Override
        public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
            return new AscendantsIterator(source.calc(process, matrix, filter));
        }
    }

    private Argument[] ARGUMENTS = new Argument[] {
            new Argument(Expression.TYPE_SET, false),
    };
    
    @Override
    public String getName() {
        return "Ascendants";
    }

    @Override
    public Argument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    public Expression parse(List<Expression> args) throws OlapException {
        if (args.size() != 1) {
            throw new IllegalArgumentException();
        }
        
        return new AscendantsExpression(args.get(0));
    }

}
