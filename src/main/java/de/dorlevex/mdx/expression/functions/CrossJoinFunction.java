/*
 * Builds the cross product of any number of sets. CrossJoinExpression.calc evaluates each argument
 * in order and reduces it to distinct tuples. It extends every partial tuple with every tuple of
 * the next argument, then returns the finished list of Positions. CrossJoinIterator separately
 * enumerates a product of member arrays lazily by counting through a mixed-radix ordinal.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

/**
 * Returns the cross product of the given sets.
 *
 */
public class CrossJoinFunction extends BasicMdxFunction {
    public static class CrossJoinIterator implements Iterator<Object> {
        private Member[][] keys;
        private int ordinal;
        private int maxOrdinal;

        public CrossJoinIterator(Member[][] keys) {
            this.keys = keys;
            maxOrdinal = 1;
            
            for (Member[] current : keys) {
                // maxOrdinal is the product of all array lengths: lengths 2 and 3 give 6 tuples,
                // any empty array gives 0, and no arrays give one empty tuple.
                maxOrdinal *= current.length;
            }
        }

        @Override
        public boolean hasNext() {
            if (ordinal < maxOrdinal) {
                return true;
            }
            
            return false;
        }

        @Override
        public Position next() {
            Member[] result = new Member[keys.length];
            int o = ordinal;
            
            // Decodes the ordinal digit by digit starting from the last array, so the last array
            // varies fastest. With lengths 2 and 3, ordinal 4 picks index 4 % 3 = 1 from the last
            // array. The ordinal then becomes 4 / 3 = 1, which picks index 1 % 2 = 1 from the
            // first array.
            for (int n = result.length - 1; n >= 0; n--) {
                Member[] current = keys[n];
                int pos = o % current.length;
                result[n] = current[pos];
                
                o = o / current.length;
            }
            
            ordinal++;
            
            return new Position(result);
        }

        @Override
        public void remove() {
        }
    }
    
    public static class CrossJoinExpression implements Expression {
        private List<Expression> args;
        private List<List<Member>> keys;
        
        public CrossJoinExpression (List<Expression> args) {
            this.args = args;
        }

        @Override
        public int getReturnType() {
            return TYPE_SET;
        }
        /**
         * Pads the per-argument lists with nulls up to index i and creates the list at i on first
         * use. The member is appended only if it is not already there. keys must already be set,
         * which calc does.
         */
        private void add(int i, Member key) {
            while (keys.size() <= i) {
                keys.add(null);
            }
            
            List<Member> array = keys.get(i);
            
            if (array == null) {
                array = new ArrayList<Member>();
                keys.set(i, array);
            }
                        
            if (!array.contains(key)) {
                array.add(key);
            }
        }
        
        public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
            // Reset on every calc.
            keys = new ArrayList<>();
            
            // Each argument contributes its distinct tuples whole, so members of one tuple stay
            // together. The last argument varies fastest.
            List<List<Member>> product = new ArrayList<>();
            // The product starts as one empty tuple, so the first argument's tuples become the
            // first prefixes. With no arguments, calc returns a single empty Position.
            product.add(new ArrayList<Member>());
            
            for (int n = 0; n < args.size(); n++) {
                List<List<Member>> tuples = new ArrayList<>();
                
                Iterator<?> it = args.get(n).calc(process, matrix, filter);
                
                while (it.hasNext()) {
                    Object v = it.next();

                    List<Member> tuple = null;

                    // Members become one-member tuples and Positions keep their members in order;
                    // other element types are dropped. Duplicates are removed by list equality, so
                    // (a,b) and (b,a) both stay.
                    if (v instanceof Member) {
                        tuple = new ArrayList<Member>();
                        tuple.add((Member)v);
                    } else if (v instanceof Position) {
                        Position position = (Position)v;
                        tuple = new ArrayList<Member>();
                        
                        for (int i = 0; i < position.size(); i++) {
                            tuple.add(position.get(i));
                        }
                    }
                    
                    if (tuple != null && !tuples.contains(tuple)) {
                        tuples.add(tuple);
                    }
                }
                
                List<List<Member>> next = new ArrayList<>();
                
                // E.g. prefixes (a),(b) joined with tuples (x),(y,z) give
                // (a,x),(a,y,z),(b,x),(b,y,z). An argument with no tuples empties the product, so
                // the result is empty.
                for (List<Member> prefix : product) {
                    for (List<Member> tuple : tuples) {
                        List<Member> joined = new ArrayList<Member>(prefix);
                        joined.addAll(tuple);
                        next.add(joined);
                    }
                }
                
                product = next;
            }
            
            List<Position> result = new ArrayList<>();
            
            for (List<Member> tuple : product) {
                result.add(new Position(tuple.toArray(new Member[0])));
            }
            
            return result.iterator();
        }
        
        /**
         * Turns the per-argument lists into a jagged array in the shape CrossJoinIterator takes,
         * with null slots becoming empty arrays.
         */
        private Member[][] createArray() {
            Member[][] array = new Member[keys.size()][];
            
            for (int n = 0; n < keys.size(); n++) {
                List<Member> list = keys.get(n);
                
                if (list != null) {
                    array[n] = list.toArray(new Member[0]);
                } else {
                    array[n] = new Member[0];
                }
            }
            
            return array;
        }
        
    }

    /**
     * No fixed arguments: getOpenArgument supplies a set-typed argument description, and parse
     * passes the whole argument list on.
     */
    private Argument[] ARGUMENTS = new Argument[] {
    };
    
    private Argument OPEN_ARGUMENTS = new Argument(Expression.TYPE_SET, true);
    
    @Override
    public String getName() {
        return "CrossJoin";
    }

    @Override
    public Argument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    public Argument getOpenArgument() {
        return OPEN_ARGUMENTS;
    }

    @Override
    public Expression parse(List<Expression> args) {
        return new CrossJoinExpression(args);
    }
}
