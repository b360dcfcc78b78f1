/*
 * Registers SUBSTR with a string and two integer parameters. getDefaultValues leaves the first two
 * slots null and sets the end index to Integer.MAX_VALUE as a Long. SubstrFunction clamps that end
 * to the string length, so the default keeps the rest of the string.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SubstrSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "SUBSTR";
    }

    @Override
    public Function create(Model model)
    {
        return new SubstrFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[]
        {
            Expression.TYPE_STRING,
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER
        };
    }
    
    @Override
    public Object[] getDefaultValues()
    {
        Object[] defaultValues = new Object[3];
        // intValue in SubstrFunction turns this Long back into exactly Integer.MAX_VALUE.
        defaultValues[2] = new Long(Integer.MAX_VALUE);
        return defaultValues;
    }
}
