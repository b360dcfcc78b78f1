/*
 * Declares NONLEAFS with one key argument; create binds a new NonLeafsFunction to this signature,
 * which walks that argument's keys and their descendants.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NonLeafsSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "NONLEAFS";
    }

    @Override
    public Function create(Model model) {
        return new NonLeafsFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY
        };
    }

}
