/*
 * Implements LOCALE, which yields the whole session locale rendered by its toString as one string.
 * It ignores the matrix context and the filter and takes no parameters.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocaleFunction extends BasicUserFunction {

    public LocaleFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess variableContext, Matrix context, Filter filter) throws IOlapException {
        List<String> result = new ArrayList<>();
        // If the session has no locale, the iterator is empty rather than holding a null value.
        if (variableContext.getSession().getLocale() != null) {
            result.add(variableContext.getSession().getLocale().toString());
        }
        return result.iterator();
    }

    @Override
    public ExpressionType calcReturnType() {
        return TYPE_STRING;
    }

}
