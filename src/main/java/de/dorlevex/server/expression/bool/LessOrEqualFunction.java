/*
 * Less-or-equal comparison for ComparatorFunction: a pair passes when compareTo returns zero or
 * less, so equal values pass.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public class LessOrEqualFunction extends ComparatorFunction
{
    public LessOrEqualFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean executeOperator(Object value1, Object value2)
    {
        // Non-Comparable values never pass. Example: 3.0 against 3.0 compares to 0 and passes.
        if ((value1 instanceof Comparable) && (value2 instanceof Comparable))
        {
            Comparable<Object> c1 = (Comparable<Object>) value1;
            Comparable<Object> c2 = (Comparable<Object>) value2;
            if (c1.compareTo(c2) <= 0)
            {
                return true;
            }
        }
        return false;
    }
}
