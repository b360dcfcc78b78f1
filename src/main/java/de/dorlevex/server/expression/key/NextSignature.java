/*
 * Declares NEXT with a key followed by two integers, which NextFunction reads as distance and
 * count; create binds a new NextFunction to this signature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NextSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "NEXT";
    }

    @Override
    public Function create(Model model) {
        return new NextFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY,
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER
        };
    }

    @Override
    public Object[] getDefaultValues() {
        // Defaults follow the parameter order: none for the key, and 1 for both integers, with
        // which NextFunction maps each input key to the single key right after it.
        return new Object[] { null, new Long(1), new Long(1) };
    }

}
