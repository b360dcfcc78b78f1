/*
 * Equality comparison: a pair of values passes when equals holds, after ComparatorFunction has
 * widened numbers to Double.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class EqualFunction extends ComparatorFunction
{
    public EqualFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    protected boolean executeOperator(Object value1, Object value2)
    {
        return value1.equals(value2);
    }

    @Override
    public Expression optimize(IOlapProcess process) throws IOlapException
    {
        Expression p1 = getParameter(0).optimize(process);
        Expression p2 = getParameter(1).optimize(process);
        // Two parameters that are equal after optimizing collapse into the constant TRUE without
        // being evaluated. Example: x = x becomes TRUE.
        if (p1.equals(p2))
        {
            return new ConstValueExpression(getModel(), Boolean.TRUE);
        }
        return super.optimize(process);
    }
}
