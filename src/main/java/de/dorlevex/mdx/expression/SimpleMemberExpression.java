/*
 * Holds a fixed list of members, keys or positions with a caller-chosen return type, and on each
 * calc hands them out as Positions in stored order. The constructors differ only in how that list
 * is built. calc does not consult the process, matrix or filter it is given.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;


public class SimpleMemberExpression implements Expression {
    private Collection<?> members;
    private int type;
    
    /**
     * Starts with an empty list, so calc yields nothing.
     */
    public SimpleMemberExpression (int type) {
        members = new ArrayList<Object>();
        this.type = type;
    }
    
    public SimpleMemberExpression (Member member, int type) {
        this.members = Collections.singleton(member);
        this.type = type;
    }

    public SimpleMemberExpression (Key key, int type) {
        Member member = new SingleMember(key);
        this.members = Collections.singleton(member);
        this.type = type;
    }

    /**
     * Keeps the given collection by reference, so later changes to it show up in following calc
     * calls.
     */
    public SimpleMemberExpression (Collection<?> members, int type) {
        this.members = members;
        this.type = type;
    }
    
    /**
     * Drains the iterator at once into a private list, so calc can replay the same elements any
     * number of times even though the source iterator is used up.
     */
    public SimpleMemberExpression (Iterator<?> i, int type) {
        List<Object> list = new ArrayList<Object>();
        
        while (i.hasNext()) {
            list.add(i.next());
        }
        
        this.members = list;
        this.type = type;
    }

    @Override
    public int getReturnType() {
        return type;
    }
    
    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) {
        return new Iterator<Object>() {
            private Iterator<?> iterator;
            
            {
                iterator = members.iterator();
            }
            
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                Object next = iterator.next();
                
                // Positions pass through, and Members and Keys are wrapped into one-member
                // Positions. Anything else, null included, throws IllegalArgumentException.
                if (next instanceof Position) {
                    return next;
                } else if (next instanceof Member) {
                    return new Position((Member)next);
                } else if (next instanceof Key) {
                    Member member = new SingleMember((Key)next);
                    return new Position(member);
                } else {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
