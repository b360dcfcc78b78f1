/*
 * Registers USER by name in the User group and creates a UserFunction for a model; the function
 * takes no parameters.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class UserSignature extends BasicUserSignature {

    @Override
    public String getName() {
        return "USER";
    }

    @Override
    public Function create(Model model) {
        return new UserFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        // An empty array means the function is called without arguments.
        return new ExpressionType[] {};
    }

}
