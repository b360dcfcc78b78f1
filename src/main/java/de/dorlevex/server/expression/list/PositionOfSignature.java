/*
 * Declares POSITIONOF with one parameter of key type. Its create method builds a
 * PositionOfFunction tied to the given model and this signature.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PositionOfSignature extends BasicListSignature {


    public String getName() {
        return "POSITIONOF";
    }

    public Function create(Model model) {
        return new PositionOfFunction(model, this);
    }
    
    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] {Expression.TYPE_KEY };
    }

}
