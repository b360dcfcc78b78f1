/*
 * Declares NOW with a key argument, whose type names the dimension to search, and a string
 * argument holding the date format; create binds a new NowFunction to this signature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NowSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "NOW";
    }

    @Override
    public Function create(Model model) {
        return new NowFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY,
            Expression.TYPE_STRING
        };
    }

}
