/*
 * Declares PRED with a key and three integers, read by PredFunction as level, distance and count;
 * create binds a new PredFunction to this signature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PredSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "PRED";
    }

    @Override
    public Function create(Model model) {
        return new PredFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY,
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER
        };
    }

    @Override
    public Object[] getDefaultValues() {
        // Defaults follow the parameter order: the key and the level have none, while distance and
        // count default to 1, which yields one predecessor at the level per input key.
        return new Object[] { null, null, new Long(1), new Long(1) };
    }

}
