/*
 * Builds a key list from a level expression on the large model, adds it to a new Filter, then
 * evaluates a LOOKUP; nothing is asserted, so the test passes whenever no exception is thrown.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;

import java.util.Iterator;

import org.junit.Test;

public class LargeTests extends BasicExpressionsTest
{

    @Test
    public void testLevelIteration() throws Exception
    {
        @SuppressWarnings("unchecked")
        Iterator<Key> i = (Iterator<Key>) testFunction(largeModel,"Dimension000::1", Expression.TYPE_KEY);
                	
        Filter filter = new Filter(largeModel);
        filter.addKeys(i);
        testFunction(largeModel,"LOOKUP(Dimension000::1,Fact:Amount)", Expression.TYPE_KEY);
    }

}
