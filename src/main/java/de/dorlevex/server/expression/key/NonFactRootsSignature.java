/*
 * Declares NONFACTROOTS as a key function with an empty parameter list; create binds a new
 * NonFactRootsFunction to this signature for the given model.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NonFactRootsSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "NONFACTROOTS";
    }

    @Override
    public Function create(Model model) {
        return new NonFactRootsFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { };
    }

}
