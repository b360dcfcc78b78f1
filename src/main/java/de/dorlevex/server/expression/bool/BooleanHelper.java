/*
 * Provides the shared one-element TRUE and FALSE result lists that the boolean functions return as
 * iterators, plus small checks over results.
 */
package de.dorlevex.server.expression.bool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BooleanHelper
{
    /**
     * Both lists are shared by every caller of createResult, so changing their contents would
     * change all later results.
     */
    public static List<Object> TRUE_RESULT = null;
    public static List<Object> FALSE_RESULT = null;

    static
    {
        TRUE_RESULT = new ArrayList<Object>();
        TRUE_RESULT.add(Boolean.TRUE);
        FALSE_RESULT = new ArrayList<Object>();
        FALSE_RESULT.add(Boolean.FALSE);
    }

    public static boolean containsTrue(Iterator<?> iterator)
    {
        while (iterator.hasNext())
        {
            // Stops at the first TRUE, leaving the iterator partly consumed; nulls and other
            // values are skipped.
            if (Boolean.TRUE.equals(iterator.next()))
            {
                return true;
            }
        }
        return false;
    }

    public static Iterator<Object> createResult(boolean value)
    {
        List<Object> list = value ? TRUE_RESULT : FALSE_RESULT;
        return list.iterator();
    }

    public static boolean check(List<Object> result)
    {
        // An empty result counts as false. Otherwise only the first element is read, and a null
        // there fails on unboxing.
        if (result.size() == 0)
        {
            return false;
        }
        return (Boolean) result.get(0);
    }
}
