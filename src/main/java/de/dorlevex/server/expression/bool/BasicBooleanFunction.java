/*
 * Shared base for the boolean functions. Every subclass reports a boolean return type, and
 * isConstant is final and is true exactly when all parameters are constant.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

abstract class BasicBooleanFunction extends FunctionImpl
{
    public BasicBooleanFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType()
    {
        return TYPE_BOOLEAN;
    }

    public final boolean isConstant()
    {
        return allParametersAreConstant();
    }

}
