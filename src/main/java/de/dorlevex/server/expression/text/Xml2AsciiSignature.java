/*
 * Describes the XML2ASCII text function: it publishes the function name, declares a single string
 * parameter, and creates an Xml2AsciiFunction bound to the given model whenever an expression uses
 * it.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class Xml2AsciiSignature extends BasicTextSignature {

    @Override
    public String getName() {
        return "XML2ASCII";
    }

    @Override
    public Function create(Model model) {
        return new Xml2AsciiFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes() {
        return new ExpressionType[] { Expression.TYPE_STRING };
    }

}
