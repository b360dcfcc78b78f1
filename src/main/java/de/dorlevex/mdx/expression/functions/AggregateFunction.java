/*
 * Implements Aggregate by collapsing a set into one synthetic member. parse wraps the first
 * argument. calc evaluates it, gathers keys from every element and returns a single Position
 * holding an AggregatedMember over those keys. Only the first argument is evaluated; a second
 * argument passed to parse is not used.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.AggregatedMember;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

/**
 * 
 * Returns a position holding an aggregated member over the members of the specified set.
 *
 */
public class AggregateFunction extends BasicMdxFunction {
    private static class AggregateExpression implements Expression {
        private Expression members;
        
        public AggregateExpression(Expression members) {
            this.members = members;
        }
        
        @Override
        public int getReturnType() {
            return TYPE_NUMERIC;
        }

        @Override
        public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
            List<Key> keys = new ArrayList<>();
            Dimension dimension = null;
            // Accepts Positions, Members and Keys. From a Position only the first member counts,
            // so (a,b) contributes only a's key. Members without a key and elements of other types
            // add nothing.
            Iterator<?> i = members.calc(process, matrix, filter);
            
            while (i.hasNext()) {
                Object o = i.next();
                
                if (o instanceof Position) {
                    Position pos = (Position)o;
                    Member member = pos.get(0);
                    
                    Key key = member.getKey();
                    
                    if (key != null) {
                        keys.add(key);
                        // Each key overwrites the dimension, so the last collected key decides it;
                        // keys from two dimensions end up labelled with the later one.
                        dimension = key.getDimension();
                    }
                } else if (o instanceof Member) {
                    Member member = (Member)o;
                    
                    Key key = member.getKey();
                    
                    if (key != null) {
                        keys.add(key);
                        dimension = key.getDimension();
                    }
                } else if (o instanceof Key) {
                    Key key = (Key)o;
                    
                    keys.add(key);
                    dimension = key.getDimension();
                }
            }
            
            // Built even when no key was collected, in which case the key list is empty and the
            // dimension is null.
            AggregatedMember aggMember = new AggregatedMember(dimension, "Aggregate", "Aggregate", keys);
            
            Position pos = new Position(aggMember);
            
            // Always a single Position, however many elements the input set had. Duplicate keys in
            // the input stay duplicated in the key list.
            return Collections.singletonList(pos).iterator();
        }
        
    }

    private Argument[] ARGUMENTS = new Argument[] {
            new Argument(Expression.TYPE_SET, false), new Argument(Expression.TYPE_NUMERIC, true)
    };
    
    @Override
    public String getName() {
        return "Aggregate";
    }

	public int getReturnType() {
		return Expression.TYPE_NUMERIC;
	}

    @Override
    public Argument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    public Expression parse(List<Expression> args) throws OlapException {
        return new AggregateExpression(args.get(0));
    }
}
