/*
 * Declares PARENT with a key and an integer number of levels to climb; create binds a new
 * ParentFunction to this signature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ParentSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "PARENT";
    }

    @Override
    public Function create(Model model) {
        return new ParentFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY,
            Expression.TYPE_INTEGER
        };
    }

    @Override
    public Object[] getDefaultValues() {
        // Positions follow getParameterTypes: the key has no default, and the count defaults to 1,
        // the same value ParentFunction uses when the count evaluates to null.
        return new Object[] { null, new Long(1) };
    }

}
