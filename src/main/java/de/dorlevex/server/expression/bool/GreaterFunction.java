/*
 * Greater-than comparison for ComparatorFunction: a pair passes when the first value's compareTo
 * against the second is positive.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public class GreaterFunction extends ComparatorFunction
{
    public GreaterFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean executeOperator(Object value1, Object value2)
    {
        // Values that are not Comparable never pass. ComparatorFunction already ensures both
        // values share a class before calling this.
        if ((value1 instanceof Comparable) && (value2 instanceof Comparable))
        {
            Comparable<Object> c1 = (Comparable<Object>) value1;
            Comparable<Object> c2 = (Comparable<Object>) value2;
            if (c1.compareTo(c2) > 0)
            {
                return true;
            }
        }
        return false;
    }

}
