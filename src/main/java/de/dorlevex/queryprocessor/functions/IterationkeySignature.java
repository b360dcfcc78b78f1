/*
 * Registers ITERATIONKEY with no parameters. create returns an IterationkeyFunction, which reads
 * the current cell's header key and fails if the table cells are not yet set.
 */
package de.dorlevex.queryprocessor.functions;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IterationkeySignature extends SignatureImpl
{
    public String getName()
    {
        return "ITERATIONKEY";
    }

    public Function create(Model model)
    {
        return new IterationkeyFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { };
    }

}
