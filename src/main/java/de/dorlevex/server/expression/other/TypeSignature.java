/*
 * Declares TYPE with a single parameter of any type and builds a TypeFunction for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class TypeSignature extends SignatureImpl {

    public String getName() {
        return "TYPE";
    }

    public Function create(Model model) {
        return new TypeFunction(model, this);
    }

    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[]{Expression.TYPE_ANY};
    }
}
