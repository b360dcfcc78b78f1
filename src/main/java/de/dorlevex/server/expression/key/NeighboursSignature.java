/*
 * Declares NEIGHBOURS as a key function with a single key argument, which NeighboursFunction reads
 * as parameter 0; create binds a new NeighboursFunction to this signature for the given model.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NeighboursSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "NEIGHBOURS";
    }

    @Override
    public Function create(Model model) {
        return new NeighboursFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY
        };
    }

}
