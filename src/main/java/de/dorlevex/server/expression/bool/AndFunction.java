/*
 * Evaluates a logical AND over any number of boolean parameters using three-valued logic. A FALSE
 * value anywhere wins; failing that, any null makes the result null; otherwise the result is TRUE.
 * The two calc overloads run the same loop, one over a Filter and one over a single Coordinate,
 * and both return the shared single-value iterators from BooleanHelper. optimize folds constant
 * parameters before handing the trimmed list to the parent class. getFixedFilter merges the fixed
 * filters of all parameters into the first one.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AndFunction extends BasicBooleanFunction
{
    public AndFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        // Set when a parameter yields null; it only matters if no FALSE turns up later.
        boolean hasNull = false;
        for (int n = 0; n < countParameters(); n++)
        {
            Expression e = getParameter(n);
            Iterator<?> result1 = e.calc(process, matrix, filter);
            // Every value each parameter yields is checked, so a parameter producing several
            // values counts as FALSE if any one of them is FALSE. A non-Boolean value fails the
            // cast.
            while (result1.hasNext())
            {
                Boolean value = (Boolean) result1.next();
                if (value == null)
                {
                    hasNull = true;
                }
                else if (value.equals(Boolean.FALSE))
                {
                    // Returns at once, so later parameters are never calculated. Example: (null,
                    // FALSE) gives false, not null.
                    return BooleanHelper.createResult(false);
                }
            }
        }
        // Example: (TRUE, null, TRUE) ends here with null. With no parameters at all the loop does
        // nothing and the result is TRUE.
        if (hasNull)
        {
            return createNullResult();
        }
        return BooleanHelper.createResult(true);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Coordinate coordinate) throws IOlapException
    {
        // Same rules as the Filter overload, evaluated for one coordinate.
        boolean hasNull = false;
        for (int n = 0; n < countParameters(); n++)
        {
            Expression e = getParameter(n);
            Iterator<?> result1 = e.calc(process, matrix, coordinate);
            while (result1.hasNext())
            {
                Boolean value = (Boolean) result1.next();
                if (value == null)
                {
                    hasNull = true;
                }
                else if (value.equals(Boolean.FALSE))
                {
                    return BooleanHelper.createResult(false);
                }
            }
        }
        if (hasNull)
        {
            return createNullResult();
        }
        return BooleanHelper.createResult(true);
    }

    @Override
    public Filter getFixedFilter(IOlapProcess process, Model model) throws IOlapException
    {
        // The first parameter's filter object is the one returned; each later parameter's fixed
        // filter is passed to its setKeys in parameter order.
        Filter result = getParameter(0).getFixedFilter(process, model);
        for (int n = 1; n < countParameters(); n++)
        {
            Expression e = getParameter(n);
            result.setKeys(e.getFixedFilter(process, model));
        }
        return result;
    }

    @Override
    public Expression optimize(IOlapProcess process) throws IOlapException
    {
        // A single parameter is returned as it is, without being optimized itself.
        if (countParameters() == 1)
        {
            return getParameter(0);
        }
        joinEqualParameters(process);
        List<Expression> parameters = new ArrayList<Expression>();
        for (int n = 0; n < countParameters(); n++)
        {
            // Each parameter is optimized first so that nested constant expressions can be folded
            // here. Example: AND(x, TRUE, y) keeps only the optimized x and y, while AND(x, FALSE)
            // becomes the FALSE constant.
            Expression e = getParameter(n).optimize(process);
            if (e instanceof ConstValueExpression)
            {
                ConstValueExpression c = (ConstValueExpression) e;
                if (c.isFalse())
                {
                    return c;
                }
                // Constants that are neither true nor false stay in the list.
                if (!c.isTrue())
                {
                    parameters.add(e);
                }
            }
            else
            {
                parameters.add(e);
            }
        }
        // If every parameter was the TRUE constant, the list is empty, which calc evaluates to
        // TRUE.
        setParameters(parameters);
        return super.optimize(process);
    }

}
