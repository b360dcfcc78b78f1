/*
 * Declares PEDIGREE with a single key argument; create binds a new PedigreeFunction to this
 * signature, which expands those keys into their ancestor chains.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PedigreeSignature
    extends BasicKeySignature
{

    @Override
    public String getName() {
        return "PEDIGREE";
    }

    @Override
    public Function create(Model model) {
        return new PedigreeFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {
            Expression.TYPE_KEY
        };
    }

}
