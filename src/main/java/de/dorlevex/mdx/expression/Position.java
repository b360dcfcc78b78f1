/*
 * Models a tuple as an ordered array of members and turns it into the server's query objects.
 * Positions compare and hash member by member, so they work as map keys and in duplicate checks.
 * extend concatenates two tuples. The filter and coordinate methods translate members into keys,
 * expanding each aggregated member into all its aggregation keys. getValueExpression picks out a
 * calculated member's expression, if there is one.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.mdx.members.AggregatedMember;
import de.dorlevex.mdx.members.ExpressionMember;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A position is a sequence of members
 *
 */
public class Position implements Iterable<Member> {
    private Member[] members;
    
    /**
     * Keeps the caller's array itself, so later writes to that array change this position.
     */
    public Position(Member[] members) {
        this.members = members;
    }
    
    public Position(Member member) {
        this.members = new Member[] { member };
    }
    
    /**
     * Copies the collection's members into a new array in iteration order.
     */
    public Position(Collection<Member> members) {
        this.members = members.toArray(new Member[0]);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        Position other = (Position)obj;
        
        if (members.length != other.members.length) {
            return false;
        }
        
        for (int n = 0; n < members.length; n++) {
            if (!members[n].equals(other.members[n])) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes each member in order, matching the member-by-member comparison in equals.
        return Arrays.hashCode(members);
    }
    
    @Override
    public Iterator<Member> iterator() {
        return new Iterator<Member>() {
            int pos = 0;
            
            @Override
            public boolean hasNext() {
                if (pos < members.length) {
                    return true;
                }
                
                return false;
            }
            
            @Override
            public Member next() {
                // Callers must check hasNext first; reading past the last member fails on the
                // array index.
                return members[pos++];
            }
            
            @Override
            public void remove() {
                // Read-only
            }
        };
    }
    
    public Member get(int indexPosition) {
        return members[indexPosition];
    }
    
    public int size() {
        return members.length;
    }
    
    @Override
    public String toString() {
        // Renders as a parenthesised, comma-separated list, e.g. (a,b).
        StringBuffer b = new StringBuffer();
        
        b.append("(");
        
        for (int n = 0; n < members.length; n++) {
            if (n > 0) {
                b.append(",");
            }
            
            b.append(members[n].toString());
        }
        
        b.append(")");
        
        return b.toString();
    }
    
    /**
     * Builds a new, longer array with this position's members first, e.g. (a,b) extended by (c)
     * gives (a,b,c). Neither input changes.
     */
    public Position extend(Position other) {
        Member[] newKeys = new Member[members.length + other.members.length];
        System.arraycopy(members, 0, newKeys, 0, members.length);
        System.arraycopy(other.members, 0, newKeys, members.length, other.members.length);
        return new Position(newKeys);
    }
    
    /**
     * Aggregated members add every aggregation key and all other members add their single key, all
     * into one filter over the model.
     */
    public Filter getSourceFilter(Model model) {
        Filter filter = new Filter(model);
        
        for (Member member : members) {
            if (member instanceof AggregatedMember) {
                AggregatedMember aMember = (AggregatedMember)member;
                
                filter.addKeys(aMember.getAggregationKeys());
            } else {
            	filter.addKey(member.getKey());
            }
        }
        
        return filter;
    }
    
    public Filter getAggregationFilter(Model model) {
        Filter filter = new Filter(model);
        
        for (Member member : members) {
            if (member instanceof AggregatedMember) {
            	AggregatedMember aMember = (AggregatedMember)member;
            	
                filter.addKeys(aMember.getAggregationKeys());
            } else {
            	filter.addKey(member.getKey());
            }            
        }
        
        return filter;
    }

    public Coordinate getCoordinate(Model model) throws IOlapException {
    	// Starts from the model's root coordinate and sets each member's key on it. Members with a
    	// null key are skipped, so the coordinate keeps whatever it had for them.
    	Coordinate coordinate = new Coordinate(model.getRootCoordinate());
    	
        for (Member member : members) {
        	Key key = member.getKey();
        	
        	if (key != null) {
        		coordinate.set(member.getKey());
        	}
        	
        }
        
        return coordinate;        
    }

    /**
     * Scans all members and returns the expression of the last ExpressionMember found, or null
     * when the tuple has none.
     */
    public Expression getValueExpression() {
        Expression result = null;
        
        for (Member member : members) {

            if (member instanceof ExpressionMember) {
                ExpressionMember e = (ExpressionMember)member;
                
                result = e.getExpression();                
            }
        }
        
        return result;
    }
}
